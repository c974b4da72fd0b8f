/*
 * Builds a sign-in screen in code and starts the SDK with a fixed key. The screen is a vertical
 * layout with name and password fields and a button whose click adds the tag "sign_in". The three
 * widget fields are package-visible, so other classes in the package can fill the fields and find
 * the button.
 */
package com.uxcam.example;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.uxcam.UXCam;

/** The example app's first activity: a sign-in form that starts the SDK. */
public class ExampleActivity extends Activity {
    EditText name;
    EditText password;
    Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = new EditText(this);
        name.setHint("Name");
        password = new EditText(this);
        password.setHint("Password");
        // The password variation hides the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> UXCam.addTag("sign_in"));
        layout.addView(name);
        layout.addView(password);
        layout.addView(signIn);
        setContentView(layout);
        UXCam.startWithKey("demo-key");
    }
}
