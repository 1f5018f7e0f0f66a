/*
 * Shows the settings from the pref_general XML once a premium check through BuyHelper has reported
 * back. Each leaf preference is made non-persistent, filled from the default SharedPreferences and
 * given a change listener that writes new values through AppPreferences. Preferences with certain
 * keys also get click handlers for donation, backup and restore. The buy handler checks the lock
 * and premium state before starting a purchase.
 */
package info.normenix.dayplan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;

import info.normenix.dayplan.core.AppPreferences;
import info.normenix.dayplan.core.LogTo;
import info.normenix.dayplan.data.sync.XmlDbSerializer;
import info.normenix.dayplan.utils.BuyHelper;
import info.normenix.dayplan.utils.MessageHelper;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity {
    private BuyHelper _buyHelper;
    /**
     * Set by the isPremium callback before the screen is built; onBuyClicked refuses to buy while
     * it is true.
     */
    private boolean _isPremium;

    private void BeforeSetValue(Preference pref, String SettingName) {
    }

    /**
     * Walks the preference tree depth-first. It descends only into objects whose class is exactly
     * PreferenceCategory or PreferenceGroup; any other class, subclasses included, is loaded as a
     * leaf. An exception ends the whole walk.
     */
    private void LoadPreference(PreferenceGroup parentPreference, Map<String, ?> currentSettings) throws Exception {
        if (parentPreference != null) {
            for (int i = 0; i < parentPreference.getPreferenceCount(); ++i) {
                Preference currentPreference = parentPreference.getPreference(i);
                if (currentPreference.getClass() == PreferenceCategory.class)
                    LoadPreference((PreferenceGroup) currentPreference, currentSettings);
                else
                if (currentPreference.getClass() ==PreferenceGroup.class)
                    LoadPreference((PreferenceGroup) currentPreference, currentSettings);
                else {
                    LoadPreferenceValue(currentPreference, currentSettings);
                    if (currentPreference.hasKey() && TextUtils.equals(currentPreference.getKey(), "buy_category_key")) {
                        boolean enabled = true;
                        currentPreference.setEnabled(!enabled);
                        if (!enabled)
                            currentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    onBuyClicked(preference);
                                    return true;
                                }
                            });
                    } else if (currentPreference.hasKey() && TextUtils.equals(currentPreference.getKey(), "donat_category_key")) {
                        // Returning true from each click listener marks the click as handled.
                        currentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                onDonateClicked(preference);
                                return true;
                            }
                        });
                    } else if (currentPreference.hasKey() && TextUtils.equals(currentPreference.getKey(), "backup_category_key")) {
                        currentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                onBackupClicked();
                                return true;
                            }
                        });
                    } else if (currentPreference.hasKey() && TextUtils.equals(currentPreference.getKey(), "restore_category_key")) {
                        currentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                onRestoreClicked();
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    private void LoadPreferenceValue(final Preference pref, Map<String, ?> currentSettings) throws Exception {
        // Non-persistent, so the Preference never writes SharedPreferences itself; the change
        // listener added in SetValue does the saving through AppPreferences.
        pref.setPersistent(false);
        String key = pref.getKey();
        // A missing or empty key gives an empty string, otherwise the stored value's string form;
        // for example, a stored boolean true becomes "true".
        SetValue(pref, key, key != null && key.length() != 0 ?
                        (currentSettings.containsKey(key) ? currentSettings.get(key).toString() : "")
                        : ""
        );

    }

    /**
     * Classes are compared exactly, so a subclass of these types is not filled. Null values become
     * an unchecked box or empty text.
     */
    private void SetValue(Preference pref, String key, String value) {
        BeforeSetValue(pref, key);
        if (pref.getClass() == CheckBoxPreference.class) {
            // Only "true", ignoring case and surrounding spaces, checks the box, so the empty
            // string from a missing setting leaves it unchecked.
            if (value != null && "true".equals(value.trim().toLowerCase())) {
                ((CheckBoxPreference) pref).setChecked(true);
            } else {
                ((CheckBoxPreference) pref).setChecked(false);

            }
        } else if (pref.getClass() == EditTextPreference.class) {

            if (value != null) {
                ((EditTextPreference) pref).setText(value);
            } else {
                ((EditTextPreference) pref).setText("");
            }

        } else if (pref.getClass() == ListPreference.class) {
            if (value != null) {
                ((ListPreference) pref).setValue(value);
            } else {
                ((ListPreference) pref).setValue("");
            }
        } else if (pref.getClass() == RingtonePreference.class) {
            // Ringtone preferences are logged but not filled.
            Log.d("Alarm", "RingtonePreference is " + pref.toString());
        }
        // Checkbox values arrive as Boolean and are saved as booleans, and everything else is
        // saved as its string. Returning true lets the Preference show the new value, while a
        // preference without a key rejects the change.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference obj, Object value) {
                String key = obj.getKey();
                if (key != null && key.length() != 0) {
                    if (obj.getClass() == CheckBoxPreference.class)
                        AppPreferences.SetBooleanSetting(SettingsActivity.this, key, value != null ? (Boolean) value : false);
                    else
                        AppPreferences.SetStringSetting(SettingsActivity.this, key, value == null ? "" : value.toString());
                    return true;
                } else return false;
            }
        });

    }

    /**
     * Writes the database out through XmlDbSerializer, then shows the completed message.
     */
    private void onBackupClicked() {
        new XmlDbSerializer(this).toXml();
        MessageHelper.showMessage(this, getResources().getString(R.string.completed));
    }

    private void onBuyClicked(final Preference clickedPreference) {
        // A purchase starts only when the helper is not busy and the user is not premium. A
        // successful result disables the entry so it cannot be bought twice.
        if (!_buyHelper.isLocked() && !_isPremium)
            _buyHelper.executeBuy(new BuyHelper.OnCompleteBuyHelper() {
                @Override
                public void OnComplete(String status, boolean result) {
                    MessageHelper.showMessage(SettingsActivity.this, status);
                    clickedPreference.setEnabled(!result);
                }
            });
    }

    private void onDonateClicked(Preference clicketdPreference) {
        // Unlike buying, donation checks only the lock, so premium users can still donate.
        if (!_buyHelper.isLocked())
            _buyHelper.executeDonatate(new BuyHelper.OnCompleteBuyHelper() {
                @Override
                public void OnComplete(String status, boolean result) {
                    MessageHelper.showMessage(SettingsActivity.this, status);
                }
            });
    }

    private void onRestoreClicked() {
        // Data is restored from XML only after the user taps Yes; No and cancel leave everything
        // as it is.
        new AlertDialog.Builder(this)
                .setTitle(R.string.restore_data_text)
                .setMessage(R.string.restore_data_q)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new XmlDbSerializer(SettingsActivity.this).fromXml();
                        MessageHelper.showMessage(SettingsActivity.this, getResources().getString(R.string.completed));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the dialog
                    }
                })
                .show();
    }

    private void updateUi() {
        // Runs only from the isPremium callback, so the screen stays empty until the premium check
        // reports back.
        addPreferencesFromResource(R.xml.pref_general);

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Values come from the default shared preferences map. Any exception while loading is
            // logged, and the preferences not yet reached stay unfilled.
            LoadPreference(this.getPreferenceScreen(), settings.getAll());

        } catch (Exception ex) {
            LogTo.debug(this, ex.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created before the check, and _isPremium is set before updateUi, so the
        // buy handler sees the result.
        _buyHelper = new BuyHelper(this);
        _buyHelper.isPremium(new BuyHelper.OnCompleteInitializeHelper() {
            @Override
            public void OnInitialized(String status, boolean result) {
                MessageHelper.showMessage(SettingsActivity.this, status);
                _isPremium = result;
                updateUi();
            }
        });
    }

}
