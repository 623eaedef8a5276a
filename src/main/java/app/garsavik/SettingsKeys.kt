package app.garsavik

/**
 * SharedPreferences keys.
 */
object SettingsKeys {
    // Onboarding + budget tuning
    const val MONTHLY_INCOME = "monthly_income"
    /**
     * This and MONTHLY_INCOME are the legacy single-income keys. They are copied into the incomes
     * table only while that table is empty.
     */
    const val PAYDAY_DAY = "payday_day"
    /**
     * These strings are the stored preference names. Renaming one leaves the values already saved
     * under the old name unread.
     */
    const val INITIAL_TNG = "initial_tng"
    const val INITIAL_MAYBANK = "initial_maybank"
    const val SAFETY_BUFFER = "safety_buffer"

    // The user's own daily budget. When greater than zero it overrides the
    // engine's automatic safe-to-spend.
    const val MANUAL_DAILY_BUDGET = "manual_daily_budget"

    const val LAST_COVERAGE_SHOWN = "last_coverage_shown"

    const val GOAL_MILESTONES_SHOWN = "goal_milestones_shown"
    const val LAST_SETTLEMENT_SHOWN = "last_settlement_shown"
    const val LAST_STREAK_CELEBRATED = "last_streak_celebrated"

    const val LAST_CAPTURE_AT = "last_capture_at"

    const val CHECKIN_INTERVAL_DAYS = "checkin_interval_days"

    // Empty-shell capture tracking + keepalive nudge
    const val EMPTY_SHELL_COUNT = "empty_shell_count"
    const val LAST_EMPTY_SHELL_AT = "last_empty_shell_at"
    const val LAST_EMPTY_SHELL_PKG = "last_empty_shell_pkg"
    const val LAST_KEEPALIVE_NUDGE = "last_keepalive_nudge"

    // Listener hard-reset and auth-drop tracking
    const val HARD_RESET_COUNT = "hard_reset_count"
    const val LAST_HARD_RESET_AT = "last_hard_reset_at"
    const val AUTH_DROP_COUNT = "auth_drop_count"
    const val LISTENER_ONCREATE_AT = "listener_oncreate_at"

    // Listener watchdog. A LAST_LISTENER_CONNECTED of 0 with the listener
    // enabled triggers a hard reset on app start.
    const val LAST_LISTENER_CONNECTED = "last_listener_connected"
    const val LAST_REBIND_REQUEST_AT = "last_rebind_request_at"
    const val REBIND_REQUEST_COUNT = "rebind_request_count"
    const val AUTOSTART_PROMPTED = "autostart_prompted"

    const val LOCK_TEACH_DONE = "lock_teach_done"

    const val ONBOARDING_DONE = "onboarding_done"

    const val DEBUG_UNLOCKED = "debug_unlocked"
}
