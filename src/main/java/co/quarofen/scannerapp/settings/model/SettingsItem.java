/*
 * Immutable value for one settings row: an icon resource id, a main text and a sub text, with
 * equality and hashing over all three so the settings diff can spot changed contents.
 */
package co.quarofen.scannerapp.settings.model;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsItem {
    private final int iconId;
    private final String mainText;
    private final String subText;

    /**
     * Both texts must be non-null and are checked before any field is set; the icon id is not
     * checked.
     */
    public SettingsItem(int iconId, String mainText, String subText) {
        Intrinsics.checkNotNullParameter(mainText, "mainText");
        Intrinsics.checkNotNullParameter(subText, "subText");
        this.iconId = iconId;
        this.mainText = mainText;
        this.subText = subText;
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final String getMainText() {
        return this.mainText;
    }

    public final String getSubText() {
        return this.subText;
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else {
            if (other instanceof SettingsItem) {
                return this.iconId == ((SettingsItem)other).iconId && Intrinsics.areEqual(this.mainText, ((SettingsItem)other).mainText) && Intrinsics.areEqual(this.subText, ((SettingsItem)other).subText);
            }

            return false;
        }
    }

    /**
     * Uses the usual 31-multiplier mix, so equal items hash alike; for iconId 2 and text hashes a
     * and b the result is (62 + a) * 31 + b, wrapping on int overflow.
     */
    public int hashCode() {
        return (this.iconId * 31 + this.mainText.hashCode()) * 31 + this.subText.hashCode();
    }

    public String toString() {
        return "SettingsItem(iconId=" + this.iconId + ", mainText=" + this.mainText + ", subText=" + this.subText + ')';
    }
}
