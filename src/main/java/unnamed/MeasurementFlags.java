package unnamed;

/**
 * Reads measurement flags from the "com.google.android.gms.measurement" config namespace.
 */
public final class MeasurementFlags implements FeatureSource {

    public static final Flag<Boolean> maybeLogErrorEvents;

    static {
        ConfigBuilder configBuilder = new ConfigBuilder(ConfigKeys2.uriFor("com.google.android.gms.measurement"));
        // Defaults to false when the flag has no configured value.
        maybeLogErrorEvents = configBuilder.createBooleanFlag("measurement.service.directly_maybe_log_error_events", false);
        // Registered with default 0 but never kept or read here.
        configBuilder.createLongFlag("measurement.id.service.directly_maybe_log_error_events", 0L);

    }

    @Override
    public final boolean isMaybeLogErrorEnabled() {
        return maybeLogErrorEvents.get();
    }

    @Override
    public final boolean isAlwaysOn() {
        return true;
    }
}
