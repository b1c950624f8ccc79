package i9;

/** The home and profile tabs' name for the one fragment base, base.BaseFragment. */
public abstract class BaseFragment extends base.BaseFragment {
}
