/*
 * Declares an empty final class that no other class can extend; it has no fields or methods, only
 * Java's implicit public no-argument constructor.
 */
package co.bribetix.android.ohajiki.settings;

public final class SearchSettingsSwitchMaps {

}
