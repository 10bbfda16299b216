package de.galnetra.android;

/**
 * Screen type of the rain alerts. The alerts are shown in the alert tab (AlertFragment).
 */
public class AlertActivity extends BaseActivity {
}
