package com.nortafen.sdk.residential.persistence;

import androidx.annotation.IntDef;

import com.nortafen.sdk.residential.ObservableInterface;
import com.nortafen.sdk.residential.persistence.impl.LockStatus;
import com.nortafen.sdk.residential.persistence.impl.Permission;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;

/**
 * Lock model shared across the SDK. It is observable, and it is Comparable, so the order locks
 * sort in comes from each implementation's compareTo.
 */
public interface LockInterface
        extends ObservableInterface<LockInterface>, Comparable<LockInterface> {

	/**
	 * Hardware type codes returned by getHardwareType. They are fixed values, not a dense range:
	 * there are gaps, and ANDERSEN_MULTIGLIDE is 150. They cannot serve as array indices or be
	 * iterated by counting.
	 */
	int NONE = 0;
	int KEVO_1 = 1;
	int FOB = 2;
	int KEVO_PLUS = 3;
	int KEVO_2 = 4;
	int KEVO_CONVERT = 5;
	int ERA_TOUCHKEY = 6;
	int BALDWIN_EVOLVED = 7;
	int AT_EBOLT_LOCK = 12;
	int AT_EBOLT_KEEP = 13;
	int AT_ACCESS_HANDLE = 17;
	int HAVEN_CONNECT = 9;
	int AUTOSLIDE = 15;
	int KEVO_CONTEMPORARY = 16;
	int ENDURA_ENTRYSYNC = 17;
	int ANDERSEN_MULTIGLIDE = 150;
	int RPU_2 = 19;

	/**
	 * Source retention means only lint and the compiler see this annotation. At runtime any int
	 * can still come back from getHardwareType, so callers should handle unknown values.
	 */
	@IntDef({NONE, KEVO_1, FOB, KEVO_PLUS, KEVO_2, KEVO_CONVERT, ERA_TOUCHKEY,
            BALDWIN_EVOLVED, AT_EBOLT_LOCK, AT_EBOLT_KEEP, AT_ACCESS_HANDLE, HAVEN_CONNECT,
            AUTOSLIDE, KEVO_CONTEMPORARY, ENDURA_ENTRYSYNC, RPU_2, ANDERSEN_MULTIGLIDE})
	@Retention(RetentionPolicy.SOURCE)
	@interface HardwareType {
	}

	/**
	 * Brand and product names are superseded by getHardwareType and are kept only for existing
	 * callers.
	 */
	@Deprecated
	@Retention(RetentionPolicy.SOURCE)
	@interface BrandName {
	}

	@Deprecated
	String INVALID_BRAND_NAME = "";
	@Deprecated
	String AT_BRAND_NAME = "amesburytruth";
	@Deprecated
	String BALDWIN_BRAND_NAME = "baldwin";
	/**
	 * Brand values differ in case (ERA, AutoSlide, Endura against lowercase others), so compare
	 * them exactly as written.
	 */
	@Deprecated
	String ERA_BRAND_NAME = "ERA";
	@Deprecated
	String HAVEN_BRAND_NAME = "haven";
	@Deprecated
	String KWIKSET_BRAND_NAME = "kwikset";
	@Deprecated
	String WEISER_BRAND_NAME = "weiser";
	@Deprecated
	String AUTOSLIDE_BRAND_NAME = "AutoSlide";
	@Deprecated
	String ENDURA_BRAND_NAME = "Endura";
	@Deprecated
	String ANDERSEN_BRAND_NAME = "andersen";

	@Deprecated
	@Retention(RetentionPolicy.SOURCE)
	@interface ProductName {
	}

	@Deprecated
	String KEVO_PRODUCT_NAME = "kevo";
	@Deprecated
	String KEVO_2_PRODUCT_NAME = "kevo2";
	@Deprecated
	String KEVO_PLUS_PRODUCT_NAME = "kevo-plus";
	@Deprecated
	String KEVO_CONVERT_PRODUCT_NAME = "kevo-convert";
	@Deprecated
	String AT_EBOLT_PRODUCT_NAME = "ebolt";
	@Deprecated
	String AT_GATEWAY_PRODUCT_NAME = "at-gateway";
	@Deprecated
	String ERA_TOUCHKEY_PRODUCT_NAME = "touchkey";
	@Deprecated
	String ERA_GATEWAY_PRODUCT_NAME = "touchkey-gateway";
	@Deprecated
	String BALDWIN_EVOLVED_PRODUCT_NAME = "evolved";
	@Deprecated
	String HAVEN_CONNECT_PRODUCT_NAME = "connect";
	@Deprecated
	String HAVEN_GATEWAY_PRODUCT_NAME = "haven-gateway";
	@Deprecated
	String AUTOSLIDE_PRODUCT_NAME = "autoslide";
	@Deprecated
	String AUTOSLIDE_GATEWAY_PRODUCT_NAME = "autoslide-gateway";
	@Deprecated
	String ANDERSEN_MULTIGLIDE_PRODUCT_NAME = "multiglide";
	@Deprecated
	String KEVO_CONTEMPORARY_PRODUCT_NAME = "kevo-cnt";
	@Deprecated
	String ENDURA_ENTRYSYNC_PRODUCT_NAME = "entrysync";

	/**
	 * Retrieve the set of permissions for this lock for the current logged in user
	 *
	 * @return a Permission list
	 */
	Set<Permission> getPermissions();

	void setPermissions(Set<Permission> permissions);

	/**
	 * Get the permission that the specified user has for this lock.
	 *
	 * @param userId the userId
	 * @return user's permission
	 */
	Permission getPermissionForUser(String userId);

	/**
	 * Returns the current battery charge status
	 *
	 * @return battery charge status
	 */
	BatteryChargeStatus getBatteryChargeStatus();

	void setBatteryChargeStatus(BatteryChargeStatus batteryChargeStatus);

	/**
	 * Gets the current battery level for this lock.
	 *
	 * @return The battery level as an integer representing the percentage
	 * of battery left.
	 */
	int getBatteryLevel();

	/**
	 * Sets the current battery level for this lock.
	 *
	 * @param batteryLevel
	 *            The battery level, representing the
	 *            percentage of battery left.
	 */
	void setBatteryLevel(int batteryLevel);

	String getId();

	/**
	 * @return The name of the lock.
	 */
	String getName();

	/**
	 * Returns the Status of this {@link com.nortafen.sdk.residential.persistence.LockInterface}
	 *
	 * @return the status as defined by {@link com.nortafen.sdk.residential.persistence.impl.LockStatus}
	 * @see com.nortafen.sdk.residential.persistence.impl.LockStatus
	 */
	LockStatus getStatus();

	void setStatus(LockStatus status);

	MainPowerStatus getMainPowerStatus();

	void setMainPowerStatus(MainPowerStatus mainPowerStatus);

	/**
	 * Returns the current version of the lock firmware.
	 *
	 * @return the version of the firmware in {@link com.nortafen.sdk.residential.persistence.LockVersionInterface}
	 * @see com.nortafen.sdk.residential.persistence.LockVersionInterface
	 */
	LockVersionInterface getVersion();

	/**
	 * Sets the current version of the lock firmware.
	 *
	 * @param version the lock version in the {@link com.nortafen.sdk.residential.persistence.LockVersionInterface}
	 * @see com.nortafen.sdk.residential.persistence.LockVersionInterface
	 */
	void setVersion(LockVersionInterface version);

	/**
	 * Sets the current version of the lock firmware.
	 *
	 * @param version the lock version in the {@link String}
	 */
	void setVersion(String version);

	/**
	 * DEPRECATED - use {@link #getHardwareType()} instead
	 *
	 * Returns the {@link BrandName} of the lock.
	 *
	 * @return the lock's {@link String BrandName}
	 */
	@BrandName
	@Deprecated
	String getBrandName();

	/**
	 * DEPRECATED - use {@link #getHardwareType()} instead
	 *
	 * Returns the {@link ProductName} of the lock
	 *
	 * @return the lock's {@link ProductName}
	 */
	@ProductName
	@Deprecated
	String getProductName();

	/**
	 * Use this rather than getBrandName or getProductName. The value is one of the HardwareType
	 * codes above.
	 */
	@HardwareType
	int getHardwareType();

	boolean supportsRPU();

	boolean hasRPU();

	/**
	 * Gets the current available key count for this lock.
	 *
	 * @return The number of keys available on the lock
	 */
	int getAvailableKeyCount();

	/**
	 * Gets the current pending key count for this lock. This is a measure of how many keys
	 * this lock has that have yet to be activated.
	 *
	 * @return The number of keys pending activation on the lock
	 */
	int getPendingKeyCount();

	void setFeatures(Set<LockFeatureInterface> features);

	/**
	 * Takes a feature bitmap; the bits it tests are defined by the implementation.
	 */
	boolean hasFeatureEnabled(int featureBitmap);

	void merge(LockInterface other);

}
