/*
 * Storage for license data, adding nothing to LeaseStore's contract.
 */
package com.selnotra.app.domain

import com.selnotra.app.license.LeaseStore

interface LicenseStorage : LeaseStore
