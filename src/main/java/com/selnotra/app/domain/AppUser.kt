/*
 * Holds one account: a password hash with salt, a role, contact fields and server ids. profile()
 * and withProfile() convert the contact fields to and from a CompanyProfile.
 */
package com.selnotra.app.domain

data class AppUser(
  val id: String,
  val username: String,
  val passwordHash: String,
  val salt: String,
  val role: AppUserRole,
  val displayName: String = "",
  val email: String = "",
  val street: String = "",
  val zip: String = "",
  val city: String = "",
  val countryCode: String = "DE",
  val vatId: String = "",
  val phone: String = "",
  val logoPath: String = "",
  val active: Boolean = true,
  val serverUserId: String = "",
  val serverShopId: String = "",
  val serverCustomerId: String = "",
) {
  /**
   * A blank country code becomes "DE" in the profile.
   */
  fun profile(): CompanyProfile =
    CompanyProfile(
      name = displayName,
      street = street,
      zip = zip,
      city = city,
      countryCode = countryCode.ifBlank { "DE" },
      vatId = vatId,
      email = email,
      phone = phone,
      logoPath = logoPath,
    )

  /**
   * Returns a copy in which only the contact fields change; credentials, role, active flag and
   * server ids are kept.
   */
  fun withProfile(profile: CompanyProfile): AppUser =
    copy(
      displayName = profile.name,
      email = profile.email,
      street = profile.street,
      zip = profile.zip,
      city = profile.city,
      countryCode = profile.countryCode,
      vatId = profile.vatId,
      phone = profile.phone,
      logoPath = profile.logoPath,
    )
}
