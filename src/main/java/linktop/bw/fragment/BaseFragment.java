package linktop.bw.fragment;

import android.support.v4.app.Fragment;

/** Common base of the app's support fragments. */
public class BaseFragment extends Fragment {
}
