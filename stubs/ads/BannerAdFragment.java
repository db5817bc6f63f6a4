package ads;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ad network's banner view (no ad network runs here): shows nothing.
 */
public class BannerAdFragment extends Fragment {
}
