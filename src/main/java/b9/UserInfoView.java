package b9;

/** The profile tab's view: the same as views.QuickLoginView. */
public interface UserInfoView extends views.QuickLoginView {
}
