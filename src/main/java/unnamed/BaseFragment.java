package unnamed;

import androidx.fragment.app.ListFragment;

public abstract class BaseFragment extends ListFragment {
}
