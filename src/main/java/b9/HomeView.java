package b9;

/** The home tab's view: the same as views.HomeView. */
public interface HomeView extends views.HomeView {
}
