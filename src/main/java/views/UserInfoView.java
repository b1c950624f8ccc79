package views;

/** The profile tab's view: the same as QuickLoginView. */
public interface UserInfoView extends QuickLoginView {
}
