package com.selnotra.app.data
