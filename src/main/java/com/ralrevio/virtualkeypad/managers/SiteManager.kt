/*
 * Keeps track of the sites the logged-in user may see, which site is selected and what the user
 * may do there, all held as shared state on one singleton. Site lists come from SiteApi and keep
 * only sites whose billing system is a key in the user's permissions. setSite selects a site and
 * then loads its authority, control systems and capabilities. isInLockdown refreshes a site's
 * lockdown flag and shows or removes a banner, whose reset action depends on currentAuthority. The
 * default site id is stored through DataManager.
 */
package com.ralrevio.virtualkeypad.managers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrevio.virtualkeypad.ApplicationActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.OSiteApi
import com.ralrevio.virtualkeypad.api.SiteApi
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.AppUser
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.siteModels.Site
import com.ralrevio.virtualkeypad.models.siteModels.SiteAuthority
import org.jetbrains.anko.textResource

object SiteManager {

    var sites: Map<Int, Site> = emptyMap()

    var currentSite: Site? = null
            set(value) {
                if (ControlSystemsManager.currentSystem != null) {
                    ControlSystemsManager.currentSystem = null
                }
                if (field != value) {
                    Logger.log(Logger.Level.DEBUG, "SystemChanged[Site]", "Site set from ${field?.id} : ${value?.id}", Exception())
                    ControlSystemsManager.manualBootKickListeners(field?.billingSystem, value?.billingSystem)
                    field = value
                }
    }
    var currentAuthority: SiteAuthority? = null

    val siteName: String
        get() {
            return currentSite?.name ?: ""
        }

    fun setSiteName(name: String) {
        // Names are stored per site id, so with no current site the name goes under key "0".
        DataManager.putString("site_names", (currentSite?.id ?: 0).toString(), name)
    }

    /**
     * Any failure, including a null auth token, gives an empty list and leaves the sites cache as
     * it was. For example, if the permission keys are {5, 7} and the fetched sites have billing
     * ids 5 and 6, only the site with 5 is kept and cached.
     */
    suspend fun get(): List<Site> {
        return try {
            val user = UserManager.get()
            val s = try {
                APIParser.v2ArrayParser.parse(SiteApi.get(user.accessibleId, LoginManager.authToken!!).await(), Site::class.java)
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            s.filter { user.userPermissions.keys.contains(it.billingSystemId) }.also {
                sites = it.associateBy { it.id }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun get(appUser: AppUser?): List<Site> {
        if (appUser == null) return emptyList()
        // This call is outside the try, so its failures reach the caller, while fetch failures
        // give an empty list; the sites cache is not touched here.
        val user = UserManager.aboutWho(appUser)
        return try {
            val s = try {
                APIParser.v2ArrayParser.parse(SiteApi.get(appUser.accessibleId, appUser.authToken).await(), Site::class.java)
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
            s.filter { user.userPermissions.keys.contains(it.billingSystemId) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * A user whose fetch fails is mapped to an empty list rather than left out.
     */
    suspend fun getAll(): Map<AppUser, List<Site>> {
        val users = LoginManager.users
        val userSites = mutableMapOf<AppUser, List<Site>>()
        val proms = mutableListOf<suspend () -> Unit>()
        users.forEach {
            proms.add {
                userSites[it] = get(it)
            }
        }
        // Sites of all users are fetched concurrently
        awaitAll(*proms.toTypedArray())
        return userSites
    }


    /**
     * Null ids return at once and leave the banner as it is. Fetch errors are converted by
     * errorFor and rethrown. The passed site's flag is updated in place.
     */
    suspend fun isInLockdown(customerId: Int?, site: Site?) {
        if (site == null) return
        if (customerId == null) return
        val updatedSite = try {
            APIParser.namedSingletonParser.parse(SiteApi.show(customerId, site.id).await(), Site::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
        site.lockdownInitiated = updatedSite.lockdownInitiated
        if (updatedSite.lockdownInitiated) {
            publishBanner()
        } else {
            removeBanner()
        }
    }

    fun publishBanner() {
        // The banner key must match the one in removeBanner, or the banner cannot be taken down.
        ApplicationActivity.publishBanner("com.ralrevio.virtualkeypad:LockdownBanner", object : ApplicationActivity.BannerSubscription {
            override fun drawBanner(parent: ViewGroup?, activity: ApplicationActivity) : View {
                return (LayoutInflater.from(activity).inflate(R.layout.lockdown_banner, parent, false) as TextView).apply {
                    // Without reset authority the banner is only the layout's text and has no
                    // click action. On click, the site is reset, its flag is cleared locally and
                    // the banner is removed; the second block dismisses the spinner.
                    if (currentAuthority?.canReset == true) {
                        textResource = R.string.system_in_lockdown_reset
                        setOnClickListener {
                            val dialog = SpinnerManager.spinDialog(activity, R.string.lockdown_reset)
                            activity.uiTryTo({
                                ResetSensorManager.resetSite(currentSite?.id)
                                currentSite?.lockdownInitiated = false
                                removeBanner()
                            }, {
                                dialog.dismiss()
                            })
                        }
                    }
                }
            }
        })
    }

    fun removeBanner() {
        ApplicationActivity.removeBanner("com.ralrevio.virtualkeypad:LockdownBanner")
    }

    /**
     * Null ids give null. Errors are rethrown after errorFor, unlike get.
     */
    suspend fun show(customerId: Int?, siteId: Int?): Site? {
        return try {
            if (siteId == null) return null
            if (customerId == null) return null
            APIParser.namedSingletonParser.parse(SiteApi.show(customerId, siteId).await(), Site::class.java.newInstance())
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    /**
     * currentSite is assigned first, so the setter clears the system and moves listeners before
     * anything loads. If a later step throws, the new site stays selected.
     */
    suspend fun setSite(site: Site) {
        currentSite = site
        val user = UserManager.get()
        getAuthority(user.accessibleId, site)
        getSystems(site)
        ControlSystemsManager.getCapabilities(currentSite?.billingSystem)
    }

    /**
     * This is the one key under which get, save and forget read and write the default.
     */
    private var key = "defaultSite"


    /**
     * The JvmName annotations give Java callers distinct method names, so these functions do not
     * clash with the property getters.
     */
    val defaultSite @JvmName("defaultSiteValue") get() = getDefaultSite()
    @JvmName("currentSiteOf") fun getCurrentSite() = currentSite
    @JvmName("currentAuthorityOf") fun getCurrentAuthority() = currentAuthority
    @JvmName("siteNameOf") fun getSiteName() = siteName

    fun getDefaultSite(): Int {
        return DataManager.getInt("defaults", key)
    }

    /**
     * With no id, -1 is stored. Saving also makes ControlSystemsManager forget its default panel,
     * which forgetDefaultSite does not do.
     */
    fun saveDefaultSite(id: Int? = currentSite?.id) {
        DataManager.putInt("defaults", key, id ?: -1)
        ControlSystemsManager.forgetDefaultPanel()
    }

    fun forgetDefaultSite() {
        DataManager.putInt("defaults", key, -1)
    }

    suspend fun getSystems(site : Site): List<ControlSystem> =
        try {
            APIParser.valueArrayParser.parse(OSiteApi.getSystems(site.id).await(), ControlSystem::class.java)
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }.also {
            // The site's systems map is replaced with a map keyed by system id. On error it keeps
            // its old contents.
            site.systems = it.associateBy { it.id }
        }

    /**
     * Null ids return and keep the previous authority.
     */
    suspend fun getAuthority(customerId: Int?, site: Site? = currentSite) {
        Logger.log(Logger.Level.DEBUG, "SiteManager", "$customerId - ${site?.id}")
        if (customerId == null) return
        if (site == null) return
        try {
            val promise = SiteApi.getAuthority(customerId, site.id)
            currentAuthority = try {
                APIParser.plainSingletonParser.parse(promise.await(), SiteAuthority::class.java.newInstance())
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        } catch (e: MissingError) {
            // A missing authority clears the current one
            currentAuthority = null
        }
    }
}
