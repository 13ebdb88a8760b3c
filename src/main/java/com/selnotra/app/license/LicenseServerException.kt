package com.selnotra.app.license

/** Réponse d'erreur du serveur (statut HTTP et code d'erreur). */
class LicenseServerException(val status: Int, val code: String) : Exception("$status $code")
