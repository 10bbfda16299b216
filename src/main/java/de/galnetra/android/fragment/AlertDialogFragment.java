/*
 * Edits one alert configuration in a dialog and sends either the changes or a deletion to a remote
 * alert service. onCreateView fills the checkboxes and radio groups from the item, and the save
 * button copies them back into that same item object, turning radio choices into an alert time in
 * minutes and a duration ordinal. Save and delete each start one background HTTP request, dismiss
 * the dialog at once, and notify the refresh listener when the request ends. Request errors are
 * swallowed, so the listener is asked to refresh even when the request failed.
 */
package de.galnetra.android.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.AlertActivity;
import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.RefreshCallBackListener;
import de.galnetra.android.TrackerName;
import de.galnetra.android.data.AlertConfigItem;
import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class AlertDialogFragment extends DialogFragment {

    /**
     * Used to URL-encode the auth code, location and country before they go into query strings.
     */
    public static String CHAR_SET = "UTF-8";

    private AlertActivity activity;
    private AlertConfigItem item;
    /**
     * Held weakly so that a pending request does not keep the listener alive. It stays null when
     * the no-argument constructor was used.
     */
    private WeakReference<RefreshCallBackListener> callback;

    public AlertConfigItem getItem() {
        return item;
    }

    /**
     * The no-argument constructor lets the framework recreate the fragment. In that case item and
     * callback stay null, and the views keep their layout defaults.
     */
    @SuppressWarnings("unused")
    public AlertDialogFragment() {
    }

    public AlertDialogFragment(final AlertConfigItem item, final RefreshCallBackListener callback) {
        this.item = item;
        this.callback = new WeakReference<RefreshCallBackListener>(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.layout_alert_detail, null);
        final RadioGroup radioGroupAlertTimes = (RadioGroup) view.findViewById(R.id.alertDetailAlertTimes);
        final RadioGroup radioGroupAlertDurations = (RadioGroup) view.findViewById(R.id.alertDurations);

        ImageView deleteButton = (ImageView) view.findViewById(R.id.deleteButton);
        // Delete is only wired up for an item that has a positive id and a non-empty user name. In
        // every other case the button is made invisible, which keeps its space in the layout.
        if (deleteButton != null && getItem() != null && getItem().getId() > 0 && !getItem().getUserName().isEmpty()) {
        	deleteButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The item's location is substituted into the format placeholder of the
        			// alert_item_delete string resource.
        			Toast.makeText(
        					AlertDialogFragment.this.getActivity(),
        					String.format(
        							getResources()
        								.getText(
        									R.string.alert_item_delete)
        								 .toString(),
        							getItem().getLocation()),
        					 Toast.LENGTH_LONG)
        					 .show();
        			AsyncTask<Void, Void, Void> deleteAlert = new AsyncTask<Void, Void, Void>() {
        				protected Void doInBackground(Void... nothing) {
        					AlertConfigItem actItem = getItem();
        					InputStream input = null;
        					try {
        						// Locale.US makes %d print plain ASCII digits. The auth code comes
        						// from AlertFragment.getAuthCode for the item's user name and is
        						// URL-encoded, then combined with the user name and id.
        						input = Main
        							.fetch(String.format(Locale.US, 
        								"https://api.alertservice.example/alert/2.0/delete/?userid=%s&authcode=%s&id=%d", 
        								actItem.getUserName(),
        								URLEncoder.encode(AlertFragment.getAuthCode(actItem.getUserName()), CHAR_SET),
        								actItem.getId()));
        						// The response body is read completely and then discarded; only
        						// the request itself has an effect.
        						Util.convertStreamToString(input);
        					} catch (MalformedURLException exception) {
        						// do nothing
        					} catch (UnsupportedEncodingException exception) {
        						// do nothing
        					} catch (IOException exception) {
        						// do nothing
        					} catch (Exception exception){
        						// do nothing
        					} finally {
        						try {
        							if (input != null) {
        								input.close();
        							}
        						} catch (IOException exception) {
        							// do nothing
        						}
        					}
        					return null;
        				}

        				@Override
        				protected void onPostExecute(Void v) {
        					// The dialog is dismissed before this runs, so getContext may already
        					// be null. The toast is shown only while a context is still available.
        					if (callback == null){
        						if (AlertDialogFragment.this.getContext() != null) {
        							Toast.makeText(AlertDialogFragment.this.getContext(), "Callback is null", Toast.LENGTH_LONG).show();
        						}
        					} else {
        						// get returns null once the listener has been garbage-collected.
        						RefreshCallBackListener c = callback.get();
        						if (c != null){
        							c.onRefresh();
        						} else {
        							if (AlertDialogFragment.this.getContext() != null) {
        								Toast.makeText(AlertDialogFragment.this.getContext(), "Handle to callback is null", Toast.LENGTH_LONG).show();
        							}
        						}
        					}
        				}
        			};
        			// The request is started before dismiss, and its completion is handled in
        			// onPostExecute after the dialog has closed.
        			deleteAlert.execute();
        			dismiss();
        		}
        	});
        } else {
        	deleteButton.setVisibility(View.INVISIBLE);
        }

        getDialog().setTitle(R.string.alert_detail_dialog_title);

        final Button buttonSet = (Button) view
                .findViewById(R.id.alertDetailButtonSave);
        final Button buttonCancel = (Button) view
                .findViewById(R.id.alertDetailButtonCancel);

        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same object the caller passed in, so the setters below change the
                // caller's copy right away, whatever the request later does.
                final AlertConfigItem item = getItem();

                item.setAlertSkipOvernight(((CheckBox) view.findViewById(R.id.alertDetailCheckSkipOvernight)).isChecked());
                item.setActive(((CheckBox) view.findViewById(R.id.alertDetailActive)).isChecked());

                // radio2 maps to 30 minutes and radio3 to 60. Anything else, including radio1 or
                // no selection (-1), maps to 15.
                switch (radioGroupAlertTimes.getCheckedRadioButtonId()) {
                case R.id.radio2:
                    item.setAlertTime(30);
                    break;
                case R.id.radio3:
                    item.setAlertTime(60);
                    break;
                default:
                    item.setAlertTime(15);
                }

                // The variable first holds the checked view id and is then replaced by an enum
                // ordinal. For example, radioDuration3 becomes ONE_WEEK.ordinal(), and an unknown
                // id or no selection becomes FOREVER.ordinal().
                int duration = radioGroupAlertDurations.getCheckedRadioButtonId();
                switch (duration) {
                case R.id.radioDuration2:
                    duration = Constants.AlertDurationActive.ONE_MONTH.ordinal();
                    break;
                case R.id.radioDuration3:
                	duration = Constants.AlertDurationActive.ONE_WEEK.ordinal();
                	break;
                case R.id.radioDuration4:
                    duration = Constants.AlertDurationActive.ONE_DAY.ordinal();
                    break;
                case R.id.radioDuration5:
                    duration = Constants.AlertDurationActive.UNTIL_FIRED.ordinal();
                    break;
                default:
                    duration = Constants.AlertDurationActive.FOREVER.ordinal();
                }

                // The duration is stored as an enum ordinal, and the display code below turns it
                // back with values()[...]. Reordering AlertDurationActive therefore changes what
                // stored values mean.
                item.setDuration(duration);

                AsyncTask<Void, Void, Void> setNewAlerts = new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... nothing) {
                        AlertConfigItem item = getItem();
                        InputStream input = null;
                        try {
                            // Locale.US keeps the '.' decimal separator in the latitude and
                            // longitude. The two booleans are sent as "true" or "false" through
                            // %s, the sound flag as 1 or 0, and alerttype is always 1. Location
                            // and country are URL-encoded as UTF-8.
                            input = Main
                                    .fetch(String.format(Locale.US,
                                            "https://api.alertservice.example/alert/2.0/update/?userid=%s&authcode=%s&id=%d&latitude=%f&longitude=%f&location=%s&skipovernight=%s&alertduration=%d&alertsendtype=%d&alerttime=%d&alerttype=1&country=%s&active=%s&playsound=%d",
                                            item.getUserName(), URLEncoder.encode(AlertFragment.getAuthCode(item.getUserName()), CHAR_SET),
                                            item.getId(), item.getLatitude(),
                                            item.getLongitude(), URLEncoder
                                                    .encode(item.getLocation(), CHAR_SET),
                                            item.isAlertSkipOvernight(), item.getDuration(),
                                            item.getAlertSendType(), item.getAlertTime(), URLEncoder
                                                    .encode(item.getCountry(), CHAR_SET),
                                            item.isActive(), item.isPlaySound() ? 1 : 0));
                            Util.convertStreamToString(input);
                        } catch (MalformedURLException exception) {
                            // do nothing
                        } catch (UnsupportedEncodingException exception) {
                            // do nothing
                        } catch (IOException exception) {
                            // do nothing
                        } catch (Exception exception){
                            // do nothing
                        } finally {
                            try {
                                if (input != null) {
                                    input.close();
                                }
                            } catch (IOException exception) {
                                // do nothing
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        if (callback == null){
                            if (AlertDialogFragment.this.getContext() != null) {
                                Toast.makeText(AlertDialogFragment.this.getContext(), "Callback is null", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            RefreshCallBackListener c = callback.get();
                            if (c != null){
                                c.onRefresh();
                            } else {
                                if (AlertDialogFragment.this.getContext() != null){
                                    Toast.makeText(AlertDialogFragment.this.getContext(), "Handle to callback is null", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                };
                // Same order as delete: the request starts, the dialog closes at once, and
                // onPostExecute later triggers the refresh.
                setNewAlerts.execute();
                dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Skipped when item is null, so the layout's default selections stay.
        if (item != null) {
            ((TextView) view.findViewById(R.id.alertDetailLocation)).setText(item.getLocation());
            if (radioGroupAlertTimes != null) {
                // The reverse of the save mapping: 30 selects radio2, 60 selects radio3, and every
                // other value, including 15, selects radio1.
                switch (item.getAlertTime()) {
                case 30:
                    ((RadioButton) radioGroupAlertTimes.findViewById(R.id.radio2)).setChecked(true);
                    break;
                case 60:
                    ((RadioButton) radioGroupAlertTimes.findViewById(R.id.radio3)).setChecked(true);
                    break;
                default:
                    ((RadioButton) radioGroupAlertTimes.findViewById(R.id.radio1)).setChecked(true);
                }
            }
            if (radioGroupAlertDurations != null) {
                // Turns the stored ordinal back into the enum. A value outside
                // 0..values().length-1 throws ArrayIndexOutOfBoundsException here.
                final Constants.AlertDurationActive duration = Constants.AlertDurationActive.values()[item.getDuration()];

                // Each duration checks the same radio button that the save handler maps back to
                // it. FOREVER, like any other value, falls to radioDuration1.
                switch (duration) {
                case ONE_DAY:
                    ((RadioButton) radioGroupAlertDurations.findViewById(R.id.radioDuration4)).setChecked(true);
                    break;
                case ONE_MONTH:
                    ((RadioButton) radioGroupAlertDurations.findViewById(R.id.radioDuration2)).setChecked(true);
                    break;
                case ONE_WEEK:
                    ((RadioButton) radioGroupAlertDurations.findViewById(R.id.radioDuration3)).setChecked(true);
                    break;
                case UNTIL_FIRED:
                    ((RadioButton) radioGroupAlertDurations.findViewById(R.id.radioDuration5)).setChecked(true);
                    break;

                default:
                    ((RadioButton) radioGroupAlertDurations
                            .findViewById(R.id.radioDuration1)).setChecked(true);
                }
            }


            ((CheckBox) view.findViewById(R.id.alertDetailCheckSkipOvernight)).setChecked(item.isAlertSkipOvernight());
            ((CheckBox) view.findViewById(R.id.alertDetailActive)).setChecked(item.isActive());

        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Report to Analytics
        try {
            // Wrapped in a catch of Throwable, so a missing tracker or a failed cast of the
            // application does not affect the dialog.
            final GlobalState gs = (GlobalState) getActivity().getApplication();
            Tracker tracker = gs.getTracker(TrackerName.APP_TRACKER);
            tracker.setScreenName(Constants.SCREEN_NAME_ALERT_DIALOG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            // Analytics not available, not our problem then
        }
    }
}
