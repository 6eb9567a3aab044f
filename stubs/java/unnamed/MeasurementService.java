// Stand-in for Play-services measurement's IMeasurementService.
package unnamed;

import android.os.Bundle;

import java.util.List;

/** The calls of the measurement service (IMeasurementService), as its stub dispatches them. */
public interface MeasurementService {
  void logEvent(EventParcel event, AppMetadata app);

  void setUserAttribute(UserAttributeParcel attribute, AppMetadata app);

  void onAppLaunch(AppMetadata app);

  void logEventForApp(EventParcel event, String appId, String origin);

  void resetData(AppMetadata app);

  List<UserAttributeParcel> getUserAttributes(AppMetadata app, boolean includeInternal);

  byte[] encodeEvent(EventParcel event, String appId);

  void setCurrentScreen(long screenId, String name, String className, String packageName);

  String getAppInstanceId(AppMetadata app);

  void setConditionalUserProperty(ConditionalUserPropertyParcel property, AppMetadata app);

  void setConditionalUserPropertyForApp(ConditionalUserPropertyParcel property);

  List<UserAttributeParcel> getUserAttributesForOrigin(String origin, String prefix, boolean includeInternal, AppMetadata app);

  List<UserAttributeParcel> getUserAttributesForApp(String appId, String origin, String prefix, boolean includeInternal);

  List<ConditionalUserPropertyParcel> getConditionalUserProperties(String origin, String prefix, AppMetadata app);

  List<ConditionalUserPropertyParcel> getConditionalUserPropertiesForApp(String appId, String origin, String prefix);

  void onAppUpdate(AppMetadata app);

  void setDefaultEventParameters(Bundle params, AppMetadata app);

  void updateAppMetadata(AppMetadata app);
}
