/*
 * Keeps the signed-in user, the customer's user list and a map of loaded customers, fetched
 * through UserAPI and parsed with APIParser. getPromise loads the current user. usersPromise needs
 * that user's accessibleId to page through customer users, and stores the result in users.
 * Customers load through customerPromise, keyed by id, and each result is recorded in customerMap.
 * Mutating calls clear usersPromise and then call getUsers, and a logout handler registered at
 * init resets the shared state.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.api.UserAPI
import com.ralrevio.virtualkeypad.helpers.APIParser.namedSingletonParser
import com.ralrevio.virtualkeypad.helpers.APIParser.parse
import com.ralrevio.virtualkeypad.helpers.APIParser.v2ArrayParser
import com.ralrevio.virtualkeypad.helpers.Pager
import com.ralrevio.virtualkeypad.helpers.Polyssory
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.Customer
import com.ralrevio.virtualkeypad.models.User
import com.ralrevio.virtualkeypad.models.UserPermission

object UserManager {

    /**
     * Assigned only inside getPromise's block, so reading it before that block has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * The JvmName rename keeps this method's JVM signature apart from the getUser accessor
     * generated for the property.
     */
    @JvmName("userOf") fun getUser() = user
    // the current users list that we should be worried about
    var users: List<User> = listOf()

    var customerMap: MutableMap<Int, Customer?> = mutableMapOf()

    private var getPromise = Promissory<User> {
        user = parse({
            UserAPI.aboutMe()
        }, namedSingletonParser)

        user
    }

    var usersPromise = Promissory<List<User>> {
        val user = get()
        // The second lambda maps each user to its id.
        val pager = Pager<User>({ page ->
            parse({
                UserAPI.customerUsers(user.accessibleId, page)
            }, v2ArrayParser)
        }, { user -> user.id })

        // users is replaced only once every page has loaded.
        pager.loadAll().also{ users = it }
    }

    /**
     * first throws NoSuchElementException when no LoginManager user has this accessibleId.
     */
    private var customerPromise = Polyssory<Int, Customer> { id ->
        val appUser = LoginManager.users.first { it.accessibleId == id }
        parse({
            UserAPI.customerInfo(id, appUser.authToken)
        }, namedSingletonParser)
    }

    init {
        LoginManager.onLogout {
            getPromise.clear()
            usersPromise.clear()

            users = listOf()
            customerMap.clear()

            // customerMap is emptied on every logout, but customerPromise is cleared only on a
            // full logout.
            if (it.isFullLogout) {
                customerPromise.clear()
            }
        }
    }

    suspend fun aboutWho(appUser: AppUser): User {
        return parse({
            UserAPI.aboutWho(appUser.authToken)
        }, namedSingletonParser)
    }

    /**
     * Queues two tasks per AppUser and runs them with awaitAll. Customers are appended as their
     * tasks finish, so an empty input gives an empty list.
     */
    suspend fun fetchCustomerInformation(appUserList: List<AppUser>): List<Customer?> {
        val promises = ArrayList<suspend () -> Unit>()
        val customerList = ArrayList<Customer?>()
        appUserList.forEach { tokened ->
            promises.add {
                tokened.user = aboutWho(tokened)
            }

            promises.add {
                val customer = loadCustomer(tokened.accessibleId)
                tokened.customer = customer
                customerList.add(customer)
            }
        }

        awaitAll(*promises.toTypedArray())
        return customerList
    }

    /**
     * Loads the customers one after another, in id order.
     */
    suspend fun fetchCustomerInformation(ids: IntArray) = ids
            .map{ loadCustomer(it) }

    suspend fun loadCustomer(customerId: Int?, doRefresh: Boolean = false): Customer? {
        // A null id returns null and leaves customerMap untouched.
        customerId ?: return null

        val customer = customerPromise.get(customerId, doRefresh)
        // The map records the result even when it is null.
        customerMap[customerId] = customer

        return customer
    }

    suspend fun get(): User = getPromise.get()

    suspend fun uiCreate(user: User, doAutoGenerate: Boolean): User {
        Logger.log(Logger.Level.ANALYTICS, "Users", "Created User")
        return create(user, doAutoGenerate)
    }

    private suspend fun create(user: User, doAutoGenerate: Boolean): User = parse<User>(
        UserAPI.create(user.accessibleId, user, doAutoGenerate), namedSingletonParser
    ).also {
        // The new user is returned only after the list reload has finished.
        usersPromise.clear()
        getUsers()
    }

    suspend fun givePanel(user: User, panelId: Int): List<User> {
        // make sure we have the user permission
        if (!user.userPermissions.containsKey(panelId)) {
            val userPermission = UserPermission()
            userPermission.panelId = panelId
            user.userPermissions[panelId] = userPermission
        }

        // A failed update is swallowed, and the list is still reloaded and returned.
        try {
            parse {
                UserAPI.update(user.id, user)
            }
        }
        catch (e: Throwable) {
            //ignore!
        }

        usersPromise.clear()
        return getUsers()
    }

    /**
     * With no permission for panelId, nothing is flagged, but the update is still sent.
     */
    suspend fun removePanel(user: User, panelId: Int): List<User> {
        // destroy userPermission.
        user.userPermissions[panelId]?.doDestroy = true

        try {
            parse {
                UserAPI.update(user.id, user)
            }
        }
        catch (e: Throwable) {
            //ignore!
        }

        usersPromise.clear()
        return getUsers()
    }

    suspend fun getUsers(): List<User> {
        return usersPromise.get()
    }

    suspend fun resetPassword(email: String?) {
        // A null email sends no request.
        email?.let {
            parse {
                UserAPI.resetPassword(it)
            }
        }
    }

    /**
     * returns users that are associated with a person
     */
    fun findUsersForPerson(personId: Int?): List<User> {
        // Searches only the cached users list without fetching, so the result is empty until
        // usersPromise has loaded.
        personId ?: return listOf()

        return users.filter { it.personId == personId }
    }
}
