package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.OnDemandAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.OnDemandPurchase
import com.ralrevio.virtualkeypad.models.PanelDemandInfo
import com.ralrevio.virtualkeypad.models.ScheduledEvent
import org.apache.commons.lang3.text.StrSubstitutor
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat
import kotlin.math.max

/**
 * Persistence and API operations for On Demand monitoring
 */
object OnDemandManager {

    var info: PanelDemandInfo? = null
    
    /**
     * Creates a human visible description for a pending On Demand 
     * credit purchase
     * @param start Desired monitoring start date
     * @param end Desired monitoring end date
     * @param dealer Dealer name
     * @return Human readable rep of the purchase
     */
    fun makeDescription(
            start: DateTime,
            end: DateTime, 
            dealer: String) : String {
        
        val t = VirtualKeypadApplication.getInstance().getString(R.string.orderDescription)
        val replacements = hashMapOf<String, String>()
        val format = DateTimeFormat.forPattern("MM/dd/yyyy")
        
        replacements.apply {
            put("start", start.toString(format))
            put("end", end.toString(format))
            put("dealer", dealer)
        }
        
        // Placeholders such as ${start} are filled from the map; names with no entry stay as
        // written.
        return StrSubstitutor(replacements).replace(t)
    }

    /**
     * Fetches relevant On Demand information from the API
     * for the given panel and stores it in [info]
     * @param panelId Panel to get information for
     * @return PanelDemandInfo setup with the result, or null
     * if the API reports the information as missing
     */
    suspend fun getPanelInfo(panelId: Int) : PanelDemandInfo? {
        val parser = APIParser.plainSingletonParser
        return try {
            // Any failure is first mapped by errorFor; if that yields a MissingError, the outer
            // catch returns null and info keeps its previous value.
            try {
                val result = OnDemandAPI.getById(panelId)
                        .await()
                val model = PanelDemandInfo::class.java.newInstance()
                // info is replaced only after a successful parse, so a failed fetch leaves the
                // earlier result in place.
                info = parser.parse(result, model)
                info
            } catch (error: java.lang.Exception) {
                throw APIParser.errorFor(error)
            }
        } catch (error: MissingError) {
            null
        }
    }

    /**
     * Attempts to purchase more on demand days
     * @param purchase Purchase details to spend against the account
     */
    suspend fun purchaseDays(purchase: OnDemandPurchase) : PanelDemandInfo {
        val j = purchase.jsonify()
        val parser = APIParser.plainSingletonParser
        return try {
            val result = OnDemandAPI.purchaseDays(j)
                    .await()
            val model = PanelDemandInfo::class.java.newInstance()
            parser.parse(result, model)
        } catch (error: Exception) {
            throw APIParser.errorFor(error)
        }
    }

    /**
     * Creates a new monitoring experience
     * @param event Monitoring event to create
     * @return Experience that was created
     */
    suspend fun makeEvent(event: ScheduledEvent) : ScheduledEvent {
        val j = event.jsonify()
        val parser = APIParser.plainSingletonParser
        return try {
            val result = OnDemandAPI.makeEvent(j)
                    .await()
            val model = ScheduledEvent::class.java.newInstance()
            parser.parse(result, model)
        } catch (error: Exception) {
            throw APIParser.errorFor(error)
        }
    }

    /**
     * Updates an existing monitoring experience
     * @param event Monitoring event to update
     * @return Experience that was updated
     */
    suspend fun updateEvent(event: ScheduledEvent) : ScheduledEvent {
        val j = event.jsonify()
        // The caller's event is returned as passed, not a parsed server reply.
        return try {
            OnDemandAPI.updateEvent(event.id, j)
                    .await()
            event
        } catch (error: Exception) {
            throw APIParser.errorFor(error)
        }
    }

    /**
     * Calculates the days which need to be purchased for
     * the given range. Days not available are the amount
     * needed to fulfill the request
     * @param startDate On POD period start
     * @param endDate On POD period end
     * @return Days to fulfill
     */
    fun daysToBuy(startDate: DateTime, endDate: DateTime) : Int {
        // Counts whole days between the dates, e.g. the 1st to the 11th is 10.
        val request = Days.daysBetween(startDate, endDate).days
        // Requires info to be loaded, or !! throws. With 10 days requested and a balance of 4, 6
        // must be bought; a balance of 12 gives 0, never a negative.
        return max(request - info!!.balance, 0)
    }

    /**
     * Gets all the valid experiences for the panel
     * @return Active experiences which are not expired, sorted by start
     */
    fun getActiveEvents() : List<ScheduledEvent> {
        val now = DateTime()
        val experiences = info!!.events
                .filter {
                    // Events ending exactly now are excluded, as are inactive ones.
                    it.endPOD.isAfter(now) &&
                            it.active
                }
                .toMutableList()
        experiences.sortBy { it.startPOD }
        return experiences
    }

    /**
     * Checks all the experiences to determine wether
     * an active monitoring experience is taking place
     * or not
     */
    fun currentlyMonitored() : Boolean {
        val now = DateTime()
        // With no info loaded this reports false instead of throwing, unlike daysToBuy and
        // getActiveEvents.
        val info = this.info ?: return false
        if (info.events.isEmpty()) {
            return false
        }
        for(event in info.events) {
            // Both bounds are strict, so at the exact start or end instant the panel counts as not
            // monitored.
            if (event.active &&
                    now.isAfter(event.startPOD) &&
                    now.isBefore(event.endPOD)) {
                return true
            }
        }
        return false
    }
}
