package account

/** The profile tab's presenter is the quick-login one. */
typealias MyPresenter = QuickLoginPresenter
