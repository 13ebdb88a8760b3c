package com.selnotra.app.license

/** Échec de transport : le serveur n'a pas pu être joint. */
class LicenseOfflineException(cause: Throwable) : Exception(cause.message, cause)
