/*
 * Callback that takes a setting value and returns a converted value.
 */
package unnamed;

interface SettingMigrate {

	Object run(Object value);

}
