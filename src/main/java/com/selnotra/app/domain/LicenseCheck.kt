package com.selnotra.app.domain

import com.selnotra.app.license.Lease
import java.time.LocalDate
import java.util.Locale

/**
 * The local gatekeeper: "May this device do this now?"
 *
 * Decides on top of the active lease: customer-device separation, plan limits,
 * and cleartext pronouncement.
 *
 * `employees` = internal users excluding the Administrator, who is added on top
 * in the messages; `customers` = external accounts.
 */
object LicenseCheck {

    /** The lease currently in effect — null without/before activation. */
    @Volatile
    var activeLease: Lease? = null
        /**
         * Only applyLease and the test reset can replace the lease.
         */
        private set

    fun applyLease(lease: Lease?) { activeLease = lease }

    /** Test-only: decide again as if freshly started. */
    internal fun resetDecisionForTests() { activeLease = null }

    /**
     * The trial is recognised only by the plan string "TEST". Without a lease there is never a
     * trial.
     */
    val trialActive: Boolean get() = activeLease?.plan == "TEST"

    /**
     * Tariff limits as tables.
     */
    data class AccountCaps(
        val label: String,
        val customers: Int?,   // active CUSTOMER accounts; null = unlimited
        val employees: Int?,   // active EMPLOYEE accounts (owner +1 on top); null = unlimited
        val admins: Int? = null, // active OWNER accounts; null = unlimited
    ) {
        companion object {
            fun of(plan: LicensePlan): AccountCaps = AccountCaps(
                label = "Tarif ${plan.name}",
                customers = plan.customerAccounts,
                employees = plan.employees,
                admins = 1,                  // exactly one owner
            )

            /** Caps from a lease. */
            fun of(lease: Lease): AccountCaps = AccountCaps(
                label = if (lease.plan == "TEST") "Testphase" else "Tarif ${lease.plan}",
                customers = lease.caps.customers,
                employees = lease.caps.employees,
                admins = lease.caps.admins,
            )

            /** Without a lease no new accounts of any role. */
            val NO_LEASE = AccountCaps("Keine gültige Freigabe", customers = 0, employees = 0, admins = 0)
        }
    }

    /** Caps follow the lease; without one, [AccountCaps.NO_LEASE]. */
    fun currentCaps(): AccountCaps = activeLease?.let { AccountCaps.of(it) } ?: AccountCaps.NO_LEASE

    /** Pronouncement when a plan is full for this role, or null when another account fits. */
    fun accountLimitReached(role: AppUserRole, existing: List<AppUser>): String? {
        val caps = currentCaps()
        val limit = when (role) {
            AppUserRole.CUSTOMER -> caps.customers
            AppUserRole.EMPLOYEE -> caps.employees
            AppUserRole.OWNER -> caps.admins
        } ?: return null
        val active = existing.count { it.role == role && it.active }
        // Only active accounts count. With a limit of 3 and 2 active accounts, a third still fits.
        if (active < limit) return null
        return when (role) {
            AppUserRole.CUSTOMER -> "${caps.label}: höchstens $limit externe Kundenkonten."
            AppUserRole.EMPLOYEE ->
                "${caps.label}: höchstens ${limit + 1} interne Benutzer einschließlich Administrator."
            AppUserRole.OWNER -> "${caps.label}: höchstens $limit Administrator."
        }
    }

    /**
     * Against restored accounts: do the accounts fit into the plan?
     * Returns a cleartext pronouncement, or null when everything fits.
     */
    fun accountsExceedPlan(users: List<AppUser>, caps: AccountCaps = currentCaps()): String? {
        // A restored backup counts every account, whether active or not. Owner accounts are not
        // checked here.
        val customers = users.count { it.role == AppUserRole.CUSTOMER }
        val employees = users.count { it.role == AppUserRole.EMPLOYEE }
        caps.customers?.takeIf { customers > it }?.let {
            return "${caps.label}: höchstens $it externe Kundenkonten, die Sicherung enthält $customers."
        }
        caps.employees?.takeIf { employees > it }?.let { limit ->
            return "${caps.label}: höchstens ${limit + 1} interne Benutzer einschließlich " +
                "Administrator, die Sicherung enthält $employees Mitarbeiter und den Administrator."
        }
        return null
    }

    /** Same check with the caps of a [LicensePlan]. */
    fun accountsExceedPlan(users: List<AppUser>, plan: LicensePlan): String? =
        accountsExceedPlan(users, AccountCaps.of(plan))

    /**
     * Against the lease: may this user log in on this device?
     *
     * A customer device accepts only its own customer account. Employees and customers
     * have tariff caps and are ranked in order; the Administrator does not count
     * against a tariff cap.
     */
    fun loginRefusal(user: AppUser, users: List<AppUser>, lease: Lease? = activeLease): String? {
        if (lease == null) return "Keine gültige Freigabe für dieses Gerät."
        // This is checked before lease membership, so a customer device always shows its own
        // message for office or technician accounts.
        if (lease.isCustomer &&
            (user.role != AppUserRole.CUSTOMER ||
                user.serverUserId != lease.user || user.serverShopId != lease.shop)) {
            return "Dieser PC ist für ein Kundenkonto freigegeben. Büro und Technik sind hier gesperrt."
        }
        // Accounts without a server id skip the membership check, but they still take part in the
        // ranking below.
        if (user.serverUserId.isNotBlank() &&
            (user.serverShopId != lease.shop || user.serverUserId !in lease.accounts)) {
            return "Dieses Konto ist für den Betrieb nicht freigegeben."
        }
        val caps = AccountCaps.of(lease)
        val limit = when (user.role) {
            AppUserRole.CUSTOMER -> caps.customers
            AppUserRole.EMPLOYEE -> caps.employees
            AppUserRole.OWNER -> null
        } ?: return null
        // Accounts listed in the lease first, then by id.
        val active = users
            .filter { it.active && it.role == user.role }
            .sortedWith(compareBy({ it.serverUserId.isBlank() || it.serverUserId !in lease.accounts }, { it.id }))
        val rank = active.indexOfFirst { it.id == user.id }
        // The rank is -1 when the user is not among the active accounts of the role, so the login
        // is refused. With a limit of 2, ranks 0 and 1 pass and the third account is refused.
        return if (rank in 0 until limit) null else
            "${caps.label}: dieses Konto liegt über der Grenze von $limit. Bitte den Administrator fragen."
    }

    /**
     * Without a lease this is false, so areaAllowed leaves every area open.
     */
    fun customerDevice(lease: Lease? = activeLease): Boolean = lease?.isCustomer ?: false

    /** Kundenpult sieht und kann nichts anderes als Kunde; sonst bleibt alles offen. */
    fun areaAllowed(mode: UserMode, lease: Lease? = activeLease): Boolean =
        !customerDevice(lease) || mode.isCustomer

    /** Serverkonto gegen die Freigabe prüfen. */
    fun serverAccountRefusal(role: String, userId: String, shopId: String, lease: Lease? = activeLease): String? = when {
        lease == null -> "Keine gültige Freigabe für dieses Gerät."
        // The role is compared as a plain string here, unlike the enum in loginRefusal.
        lease.isCustomer && (role != "CUSTOMER" || userId != lease.user || shopId != lease.shop) ->
            CUSTOMER_DEVICE_ONLY
        shopId != lease.shop || userId !in lease.accounts -> "Dieses Konto ist für den Betrieb nicht freigegeben."
        else -> null
    }

    /**
     * This is the same text as the literal in loginRefusal, so change both together.
     */
    const val CUSTOMER_DEVICE_ONLY =
        "Dieser PC ist für ein Kundenkonto freigegeben. Büro und Technik sind hier gesperrt."

    /** German date `dd.mm.yyyy`. */
    fun germanDate(date: LocalDate): String =
        "%02d.%02d.%04d".format(Locale.ROOT, date.dayOfMonth, date.monthValue, date.year)
}
