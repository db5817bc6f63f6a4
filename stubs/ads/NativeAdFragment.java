package ads;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ad network's native ad view (no ad network runs here): shows nothing.
 */
public class NativeAdFragment extends Fragment {
}
