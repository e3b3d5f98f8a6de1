// Shared by the sign-in SDK stand-ins (Facebook, Twitter Kit, LINE; not served by any registry here): the local sign-in screen they show.
package stub.signin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen with the service's name, a message, one text field and accept / "Cancel" buttons.
 * Cancel (and Back) finish with whatever result the subclass set in onCreate.
 */
public abstract class LocalSignInActivity extends Activity {

    protected EditText field;

    protected void show(String service, int color, CharSequence message, String label, String value, String accept) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        TextView header = text(service);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(color);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        root.addView(header);
        root.addView(text(message));
        root.addView(text(label));

        field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        root.addView(field);

        Button ok = new Button(this);
        ok.setText(accept);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        root.addView(ok);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(cancel);
        setContentView(root);
    }

    /** Called by the accept button. */
    protected abstract void accept();

    /** The field's trimmed text, or null (with an error shown) when it is empty. */
    protected String name() {
        String name = field.getText().toString().trim();
        if (name.isEmpty()) {
            field.setError("Enter a name");
            return null;
        }
        return name;
    }

    protected CharSequence appName() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }

    private TextView text(CharSequence s) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextColor(Color.DKGRAY);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
