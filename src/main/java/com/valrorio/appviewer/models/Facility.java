/*
 * Holds a facility's type, display name, type name and color, copied from a WhitelabelPlacemark by
 * fromPlacemark. The nested Type enum turns type strings into constants, falling back to GENERIC
 * for anything it does not recognise. It also resolves each constant to an Android string resource
 * named "ic_" plus an icon name.
 */
package com.valrorio.appviewer.models;

import android.content.Context;

import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.util.Strings;

import java.util.Locale;

public class Facility {

    private static final MeridianLogger LOGGER = MeridianLogger.forTag("Facility");

    private Type type;
    private String name;
    private int color;
    private String typeName;

    /**
     * The type is the placemark's facility type; the name is its type category.
     */
    public static Facility fromPlacemark(WhitelabelPlacemark placemark) {
        // The placemark must be non-null. Each value is copied as returned, with no conversion or
        // defaulting, so a null type or name from the placemark stays null here.
        Facility facility = new Facility();
        facility.setType(placemark.getFacilityType());
        facility.setName(placemark.getTypeCategory());
        facility.setTypeName(placemark.getTypeName());
        facility.setColor(placemark.getColor());
        return facility;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public enum Type {
        AED,
        AMUSEMENT_PARK,
        ASSET("asset_beacon"),
        ATM,
        ATTRACTION,
        BAGGAGE,
        BAGGAGE_CARTS,
        BANK,
        BAR,
        BUS,
        CAFE("restaurant"),
        CAFETERIA("restaurant"),
        CASHIER,
        CHANGING_ROOM,
        CHANGING_STATION,
        CHARGING_STATION,
        CLINIC,
        CLUB,
        COAT_CHECK,
        CONFERENCE_ROOM,
        CURRENCY_EXCHANGE,
        CUSTOMER_SERVICE,
        DESK,
        DEVICE_CHARGING,
        ELEVATOR,
        EMERGENCY_DEPT,
        ESCALATOR,
        EXIT,
        EXHIBIT,
        FIRST_AID,
        FITNESS_CENTER,
        FOUNTAIN,
        GALLERY,
        GAMING,
        GARDEN,
        GATE,
        GENERIC,
        GLOBAL_ENTRY_OFFICE,
        HANDICAP,
        INFORMATION,
        KIOSK,
        LAB,
        LABEL_BUILDING("generic"),
        LABEL_CAMPUS("generic"),
        LABEL_DEPARTMENT("generic"),
        LAPTOP_LOUNGE,
        LOST_FOUND,
        LOUNGE,
        MAILBOX,
        MUSEUM,
        NURSING_STATION,
        OPERATING_ROOM,
        OUTDOOR_AREA("generic"),
        PAGING_PHONE,
        PARKING,
        PET_RELIEF,
        PHARMACY,
        PHONE,
        PLAY_AREA,
        PRINTER,
        REGISTRATION,
        RENTAL_CARS,
        RESTAURANT,
        RESTROOM,
        RESTROOM_ADA,
        RESTROOM_FAMILY,
        RESTROOM_MEN,
        RESTROOM_MEN_ADA,
        RESTROOM_WOMEN,
        RESTROOM_WOMEN_ADA,
        REWARDS,
        SECURITY,
        SECURITY_CHECKPOINT,
        SHOE_SHINE,
        SHOP,
        SPA,
        STADIUM,
        STAIRS,
        SWIMMING_POOL,
        TAXI,
        THEATER,
        TICKETING,
        TOURS,
        TRAIN,
        TRAINING,
        VALET,
        VENDING_MACHINES,
        WATER_FOUNTAIN,
        WEDDING;

        /**
         * Null for constants declared without an argument. Several constants can share one icon
         * name, for example CAFE and CAFETERIA both resolve to "ic_restaurant".
         */
        private String iconName;

        /**
         * Leaves iconName null, so getIconResId falls back to the lowercased constant name.
         */
        Type() {
        }

        Type(String iconName) {
            this.iconName = iconName;
        }

        /**
         * Returns 0 for both a null context and a missing resource, so callers only need to test
         * for 0.
         */
        public int getIconResId(Context context) {
            if (context == null) {
                return 0;
            }

            // ELEVATOR has no icon name and becomes "ic_elevator"; LABEL_CAMPUS becomes
            // "ic_generic". Locale.ENGLISH keeps the lowercasing the same on every device locale,
            // such as Turkish, where "I" would otherwise not map to "i".
            String name = "ic_" + (!Strings.isNullOrEmpty(iconName) ? iconName : toString().toLowerCase(Locale.ENGLISH));
            // Looked up as a "string" resource in the app's own package; getIdentifier returns 0
            // when no such name exists.
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            // Only logs; the 0 is still returned to the caller.
            if (id == 0) {
                    LOGGER.w("Icon string not found: %s", name);
            }
            return id;
        }

        /**
         * Matching ignores case, so "elevator" gives ELEVATOR. An unknown name makes valueOf throw
         * IllegalArgumentException, and a null string throws NullPointerException at toUpperCase;
         * both are caught and give GENERIC.
         */
        public static Type fromString(String typeString) {
            try {
                return Type.valueOf(typeString.toUpperCase(Locale.ENGLISH));
            } catch (Exception e) {
                // not a supported type
                return GENERIC;
            }
        }
    }

    public Type getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
