/*
 * Drives the central-user helpers of the UI against a real shop server started per test and closed
 * by use. Server accounts are held in a Compose state list, and local users mirror them through
 * serverUserId and serverShopId. Each helper receives the current local list plus a setter, and
 * the test checks both what the server now reports and what the helper wrote back through that
 * setter. The cases cover editing and switching off an account, deleting one (while the owner's
 * own account must survive), and accepting an e-mailed invitation from the login form.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.mutableStateOf
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CentralUsersActionsTest {

    /**
     * Builds a local employee bound to a server account only through its user and shop ids; hash
     * and salt stay empty because no local login is made with it.
     */
    private fun linked(account: QaShopApi.ManagedAccount) = AppUser(
        id = "L1", username = account.username, passwordHash = "", salt = "", role = AppUserRole.EMPLOYEE,
        serverUserId = account.userId, serverShopId = account.shopId,
    )

    @Test
    fun editedAndSwitchedOffAccountsReachTheLinkedLocalUser() = runBlocking {
        ShopServerProcess().use { server ->
            val api = server.api
            val owner = api.login("chef", "geheim123")
            val accounts = mutableStateOf(emptyList<QaShopApi.ManagedAccount>())
            var local = emptyList<AppUser>()
            // reload fills accounts from the server and hands the updated local list to the
            // setter; with an empty local list nothing is linked yet.
            reload(owner, local, { local = it }, api, accounts)
            val office = accounts.value.single { it.username == "buero" }
            local = listOf(linked(office))

            val message = mutableStateOf("")
            val editing = mutableStateOf<QaShopApi.ManagedAccount?>(office)
            // The positional arguments follow saveManagedUser's parameters; the display-name state
            // holds the changed value that must reach both the server list and the linked local
            // user.
            saveManagedUser(office, mutableStateOf(false), mutableStateOf(AppUserRole.EMPLOYEE), api, owner,
                mutableStateOf("buero"), mutableStateOf("buero@example.com"), mutableStateOf("Büro Nord"), local,
                { local = it }, accounts, editing, message)
            assertEquals("Änderungen vom Server bestätigt.", message.value)
            assertEquals("Büro Nord", accounts.value.single { it.userId == office.userId }.displayName)
            assertEquals("Büro Nord", local.single().displayName)

            // The account is switched off directly on the server, so the local user only shows it
            // as inactive after the next reload.
            api.setManagedUserStatus(owner, office.userId, false)
            reload(owner, local, { local = it }, api, accounts)
            assertFalse(local.single().active)
        }
    }

    @Test
    fun deletedAccountLeavesTheListAndUnlinksItsLocalUser() {
        ShopServerProcess().use { server ->
            val api = server.api
            val owner = api.login("chef", "geheim123")
            val accounts = mutableStateOf(api.listManagedUsers(owner))
            val office = accounts.value.single { it.username == "buero" }
            var local = listOf(linked(office))
            val message = mutableStateOf("")
            runBlocking {
                // Passing the runBlocking scope means any coroutine the action launches on it must
                // finish before runBlocking returns and the assertions run.
                deleteAccountAction(this, mutableStateOf(false), api, owner, office, local, { local = it }, accounts, message)
            }
            assertTrue(accounts.value.none { it.userId == office.userId })
            assertTrue(api.listManagedUsers(owner).none { it.userId == office.userId })
            // Unlinking keeps the local user in the list but clears its serverUserId to an empty
            // string.
            assertEquals("", local.single().serverUserId)
            // The signed-in owner's own account is never deleted.
            val own = accounts.value.single { it.userId == owner.userId }
            runBlocking {
                deleteAccountAction(this, mutableStateOf(false), api, owner, own, local, { local = it }, accounts, message)
            }
            assertTrue(api.listManagedUsers(owner).any { it.userId == owner.userId })
        }
    }

    @Test
    fun anInvitationIsAcceptedFromTheLoginForm() = runBlocking {
        ShopServerProcess().use { server ->
            val api = server.api
            api.inviteManagedUser(api.login("chef", "geheim123"), "neu@example.com", "EMPLOYEE")
            // The link is taken from the first mail line carrying the label, cut after the first
            // colon and space.
            val link = server.mailTo("neu@example.com").lines().first { it.startsWith("Einladungslink: ") }
                .substringAfter(": ")
            val linkState = mutableStateOf(link)
            val loginUser = mutableStateOf("")
            val message = mutableStateOf<String?>(null)
            // busy starts true, so the assertion further down proves the flow resets it.
            val busy = mutableStateOf(true)
            // On success the chosen username is copied into loginUser and the link field is
            // emptied, as the assertions below check.
            acceptInvitationFlow(api, linkState, mutableStateOf("neu"), mutableStateOf("passwort1"), loginUser,
                mutableStateOf("alt"), mutableStateOf("passwort1"), message, busy)
            assertEquals("neu", loginUser.value)
            assertEquals("", linkState.value)
            assertFalse(busy.value)
            // Logging in with the new credentials proves the account exists and carries the
            // invited role.
            assertEquals("EMPLOYEE", api.login("neu", "passwort1").role)

            // The used link is refused with the text that asks for a new invitation.
            acceptInvitationFlow(api, mutableStateOf(link), mutableStateOf("zweiter"), mutableStateOf("passwort2"),
                loginUser, mutableStateOf(""), mutableStateOf(""), message, busy)
            assertTrue(message.value!!.startsWith("Der Einladungslink ist ungültig"))
        }
    }
}
