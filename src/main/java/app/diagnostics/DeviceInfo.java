/*
 * Holds five device strings as immutable public fields and gives them value semantics: two
 * instances are equal when all five fields match, and hashCode and toString are built from the
 * same fields in the same order.
 */
package app.diagnostics;

import java.util.Objects;

/** Поля устройства: версии приложения и ОС, производитель, модель и идентификатор установки. */
public final class DeviceInfo {
    public final String appVersion;
    public final String androidVersion;
    public final String manufacturer;
    public final String model;
    public final String installId;

    public DeviceInfo(String appVersion, String androidVersion, String manufacturer, String model,
                      String installId) {
        this.appVersion = appVersion;
        this.androidVersion = androidVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.installId = installId;
    }

    /**
     * Compares field by field with Objects.equals, so two null values count as equal; the
     * instanceof test also returns false for a null argument.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo other = (DeviceInfo) o;
        if (!Objects.equals(appVersion, other.appVersion)) return false;
        if (!Objects.equals(androidVersion, other.androidVersion)) return false;
        if (!Objects.equals(manufacturer, other.manufacturer)) return false;
        if (!Objects.equals(model, other.model)) return false;
        return Objects.equals(installId, other.installId);
    }

    @Override
    public final int hashCode() {
        // The first four fields have hashCode called on them directly, so they must be non-null
        // for hashing; only installId is null-checked, and a null installId contributes 0.
        int h = appVersion.hashCode();
        h = h * 31 + androidVersion.hashCode();
        h = h * 31 + manufacturer.hashCode();
        h = h * 31 + model.hashCode();
        return h * 31 + (installId == null ? 0 : installId.hashCode());
    }

    @Override
    public final String toString() {
        // A null field is appended as the text null, e.g. Device(appVersion=1.0,
        // androidVersion=14, manufacturer=X, model=Y, installId=null).
        return new StringBuilder("Device(appVersion=").append(appVersion).append(", androidVersion=")
                .append(androidVersion).append(", manufacturer=").append(manufacturer).append(", model=")
                .append(model).append(", installId=").append(installId).append(")").toString();
    }

}
