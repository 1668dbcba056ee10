/*
 * Gates entry to the app with a PIN kept in SharedPreferences, and runs a three-step change-PIN
 * flow when started with the CHANGE_PIN extra. Every button tap goes through onButtonClick, which
 * reads currentState and then checks or stores the PIN. It then either moves to the next state and
 * calls updateUiForState to relabel the screen, or leaves the activity. A successful login, PIN
 * creation or fingerprint match sets MainActivity.isAppUnlocked before MainActivity starts,
 * because MainActivity sends the user straight back here while that flag is false.
 */
package com.example.satraders;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class LockActivity extends AppCompatActivity {

    /**
     * LOGIN_OR_CREATE covers both first-time PIN creation and later logins; the other three states
     * run in order during a PIN change.
     */
    private enum PinFlowState {
        LOGIN_OR_CREATE, CHANGE_PIN_VERIFY_OLD, CHANGE_PIN_SET_NEW, CHANGE_PIN_CONFIRM_NEW
    }
    private PinFlowState currentState;
    /**
     * Holds the first entry of the new PIN between the set and confirm steps; nothing is saved
     * until the second entry matches it.
     */
    private String newPinToConfirm;

    private EditText etPin;
    private TextView tvPinLabel;
    private Button btnLogin;
    private ImageButton btnFingerprint;
    private SharedPreferences sharedPreferences;
    /**
     * The presence of this key alone decides, through isPinSet, whether the screen creates a PIN
     * or checks one.
     */
    private static final String PIN_KEY = "pin_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        etPin = findViewById(R.id.et_pin);
        tvPinLabel = findViewById(R.id.tv_pin_label);
        btnLogin = findViewById(R.id.btn_login);
        btnFingerprint = findViewById(R.id.btn_fingerprint);
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // Only MainActivity's change-PIN menu item sets this extra; a plain launch defaults to
        // false and shows login or creation.
        boolean isChangePinFlow = getIntent().getBooleanExtra("CHANGE_PIN", false);
        if (isChangePinFlow) {
            currentState = PinFlowState.CHANGE_PIN_VERIFY_OLD;
        } else {
            currentState = PinFlowState.LOGIN_OR_CREATE;
        }
        // Must run after currentState is set, because it picks the labels and the fingerprint
        // setup from that state.
        updateUiForState();
        btnLogin.setOnClickListener(this::onButtonClick);
    }

    private void onButtonClick(View v) {
        String pin = etPin.getText().toString();
        switch (currentState) {
            case LOGIN_OR_CREATE:
                // With a stored PIN, the entry is compared against it; without one, the entry
                // becomes the PIN only if it is exactly 4 characters, e.g. "123" is rejected and
                // "1234" is saved and unlocks at once.
                if (isPinSet()) {
                    if (checkPin(pin)) {
                        unlockAppAndGoToMain();
                    } else {
                        Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (pin.length() == 4) {
                        savePin(pin);
                        unlockAppAndGoToMain();
                    } else {
                        Toast.makeText(this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case CHANGE_PIN_VERIFY_OLD:
                if (checkPin(pin)) {
                    currentState = PinFlowState.CHANGE_PIN_SET_NEW;
                    updateUiForState();
                } else {
                    Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                }
                break;
            case CHANGE_PIN_SET_NEW:
                if (pin.length() == 4) {
                    newPinToConfirm = pin;
                    currentState = PinFlowState.CHANGE_PIN_CONFIRM_NEW;
                    updateUiForState();
                } else {
                    Toast.makeText(this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show();
                }
                break;
            case CHANGE_PIN_CONFIRM_NEW:
                // A mismatch restarts the whole change from verifying the current PIN, not just
                // the confirmation step.
                if (pin.equals(newPinToConfirm)) {
                    savePin(pin);
                    MainActivity.isAppUnlocked = true; // current PIN verified: back to the portal
                    Toast.makeText(this, "PIN changed successfully", Toast.LENGTH_SHORT).show();
                    // Finishing returns to the MainActivity that opened the change flow, which is
                    // still on the back stack underneath.
                    finish();
                } else {
                    Toast.makeText(this, "PINs do not match. Please try again.", Toast.LENGTH_LONG).show();
                    currentState = PinFlowState.CHANGE_PIN_VERIFY_OLD;
                    updateUiForState();
                }
                break;
        }
    }

    private void updateUiForState() {
        // Clearing the field on every state change stops one step's entry from being carried into
        // the next.
        etPin.setText("");
        switch (currentState) {
            case LOGIN_OR_CREATE:
                if (isPinSet()) {
                    tvPinLabel.setText("Enter PIN");
                    btnLogin.setText("Login");
                    setupFingerprint();
                } else {
                    tvPinLabel.setText("Create PIN");
                    btnLogin.setText("Create");
                    btnFingerprint.setVisibility(View.GONE);
                }
                break;
            case CHANGE_PIN_VERIFY_OLD:
                tvPinLabel.setText("Enter Current PIN");
                btnLogin.setText("Verify");
                // The two later change steps leave the fingerprint button alone; they rely on this
                // step having hidden it, since every change flow starts here.
                btnFingerprint.setVisibility(View.GONE);
                break;
            case CHANGE_PIN_SET_NEW:
                tvPinLabel.setText("Enter New PIN");
                btnLogin.setText("Next");
                break;
            case CHANGE_PIN_CONFIRM_NEW:
                tvPinLabel.setText("Confirm New PIN");
                btnLogin.setText("Confirm");
                break;
        }
    }

    private void unlockAppAndGoToMain() {
        MainActivity.isAppUnlocked = true;
        Intent intent = new Intent(LockActivity.this, MainActivity.class);
        // Clearing the task removes the lock screen from the back stack, so back from MainActivity
        // cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private boolean isPinSet() {
        return sharedPreferences.contains(PIN_KEY);
    }

    private void savePin(String pin) {
        sharedPreferences.edit().putString(PIN_KEY, pin).apply();
    }

    private boolean checkPin(String pin) {
        // Without a stored PIN this is null, and equals against null returns false, so the check
        // fails instead of throwing.
        String savedPin = sharedPreferences.getString(PIN_KEY, null);
        return pin.equals(savedPin);
    }

    private void setupFingerprint() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Without strong biometrics, the early return leaves the button's visibility unchanged and
        // gives it no click listener.
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS) {
            btnFingerprint.setVisibility(View.VISIBLE);
        } else {
            return;
        }
        Executor executor = ContextCompat.getMainExecutor(this);
        // The main-thread executor lets the callbacks start activities and show toasts directly.
        BiometricPrompt biometricPrompt = new BiometricPrompt(LockActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                unlockAppAndGoToMain();
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(LockActivity.this, "Fingerprint authentication failed", Toast.LENGTH_SHORT).show();
            }
        });
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Fingerprint Lock")
                .setSubtitle("Log in using your fingerprint")
                .setNegativeButtonText("Use PIN")
                .build();
        // The prompt opens only on a tap; nothing shows it automatically when the screen appears.
        btnFingerprint.setOnClickListener(view -> {
            biometricPrompt.authenticate(promptInfo);
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the lock screen
        // cannot be dismissed to reveal the app.
        moveTaskToBack(true);
    }
}
