package network.leviculum.loquax;

import android.app.Activity;

/** The own profile: name, code and address. */
public class ProfileActivity extends Activity {
}
