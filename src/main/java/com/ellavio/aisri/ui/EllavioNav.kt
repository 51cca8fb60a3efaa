/*
 * Hosts the app's root NavHost and its session wiring. EllavioApp creates the root controller and
 * points AuthEvents.onExpired at a logout-and-login action over that controller. It also registers
 * a lifecycle observer that starts the health and Strava syncs on each resume while signed in.
 * Each route string maps to a destination wrapper that receives the root controller, and path
 * placeholders such as {id} or {date} become back stack arguments that the wrapper reads. Routes
 * pushed from elsewhere, such as inbox links, run_start or the coach athlete screens, only open if
 * their string matches a pattern registered here.
 */
package com.ellavio.aisri.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AuthEvents
import com.ellavio.aisri.ui.screens.SegmentsScreen
import kotlinx.coroutines.launch
import com.ellavio.aisri.ui.screens.AisriIndexScreen
import com.ellavio.aisri.ui.screens.CommunityForumScreen
import com.ellavio.aisri.ui.screens.LeaderboardScreen

/** The root navigation graph: "main" (the tabs) once logged in, else "login". */
@Composable
fun EllavioApp() {
    val nav = rememberNavController()
    // Assigned on every recomposition, so the handler always refers to the current controller; any
    // earlier handler is replaced, not added to.
    AuthEvents.onExpired = LogoutAndNavigateToLogin(nav)
    val owner = LocalLifecycleOwner.current
    val appCtx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Keyed on the lifecycle owner: if the owner changes, the old effect's disposal runs and a new
    // observer is added to the new owner.
    DisposableEffect(owner) {
        // On every resume while signed in: the health sync (when due) and the Strava sync.
        val obs = LifecycleEventObserver { _, event ->
            val token = Session.token
            // The token is copied to a local first so that the null check holds for the launched
            // sync; being logged in is not enough on its own.
            if (event == Lifecycle.Event.ON_RESUME && Session.isLoggedIn && token != null) {
                // The two syncs run as separate coroutines in the composition scope, side by side,
                // and both are cancelled if EllavioApp leaves composition.
                scope.launch { HealthSyncTask(appCtx).run() }
                scope.launch { StravaSync(token).sync() }
            }
        }
        // An observer added while the owner is already resumed is brought up to the current state,
        // so it gets ON_RESUME straight away and the syncs also run on first launch.
        owner.lifecycle.addObserver(obs)
        // Returned as this effect's disposal handle for the owner and observer pair.
        LifecycleObserverDisposable(owner, obs)
    }
    Box(Modifier.fillMaxSize()) {
        // Session.isLoggedIn is read here only to pick the first screen. Later moves between login
        // and main go through navigation calls, such as the onExpired action.
        NavHost(nav, startDestination = if (Session.isLoggedIn) "main" else "login") {
            // Routes join as their screens build (README, "Still out of the build").
            composable("login") { LoginComposable(nav)(this, it) }
            composable("register") { RegisterRoute(nav)(this, it) }
            composable("verify_email") { VerifyEmailRouteContent(nav)(this, it) }
            composable("onboarding") { OnboardingRoute(nav).Content(this, it) }
            composable("forgot_password") { ForgotPasswordRouteContent(nav)(this, it) }
            composable("reset_password") { ResetPasswordRouteContent(nav)(this, it) }
            composable("health_import") { HealthImportDestination(nav)(this, it) }
            // "main" holds the tabbed MainScaffold, which switches tabs with its own inner
            // controller.
            composable("main") { MainScaffoldRoute(nav)(this, it) }
            composable("plan_preview") { PlanPreviewRoute(nav).Content(this, it) }
            composable("running_form") { RunningFormRoute(nav)(this, it) }
            composable("segments") {
                // The segment id goes straight into the path, so id 42 gives "segment/42", which
                // matches the typed pattern below.
                SegmentsScreen(onBack = { nav.popBackStack() }, onOpenSegment = { id -> nav.navigate("segment/$id") })
            }
            // The id argument is typed LongType, so only paths whose last segment parses as a Long
            // match this route.
            composable("segment/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                SegmentDetailComposable(nav)(this, it)
            }
            composable("debrief") { DebriefRoute(nav).Content(this, it) }
            composable("pace_check") { PaceCheckRoute(nav)(this, it) }
            // The pillar value goes into the path unchanged, so it must not contain a slash, or
            // the path would not match insight/{pillar}.
            composable("aisri") { AisriIndexScreen(onBack = { nav.popBackStack() }, onOpenInsight = { pillar -> nav.navigate("insight/$pillar") }, onAssess = { nav.navigate("aisri_assessment") }) }
            composable("insight/{pillar}") { InsightComposable(nav)(this, it) }
            composable("how_to_improve") { HowToImproveRoute(nav)(this, it) }
            // Wrappers used through with(...) are called with the back stack entry alone; the
            // others take both the AnimatedContentScope and the entry, or expose a Content
            // function.
            composable("log_hrv") { with(LogHrvDestination(nav)) { invoke(it) } }
            composable("kura_chat") { KuraChatComposable(nav)(this, it) }
            composable("inbox") { with(EllavioNavInbox(nav)) { invoke(it) } }
            composable("workout_detail") { WorkoutDetailRoute(nav)(this, it) }
            // WorkoutDayRoute reads {date} with getString, so this placeholder stays an untyped
            // string argument.
            composable("workout_day/{date}") { WorkoutDayRoute(nav)(this, it) }
            composable("calendar") { CalendarRoute(nav)(this, it) }
            composable("goal_setup") { GoalSetupDestination(nav)(this, it) }
            composable("training_days") { TrainingDaysDestination(nav)(this, it) }
            composable("training_prefs") { TrainingPrefsDestination(nav)(this, it) }
            composable("plan_builder") { PlanBuilderRoute(nav).Content(this, it) }
            composable("schedule") { ScheduleRoute(nav)(this, it) }
            composable("workout_builder") { with(EllavioNavWorkoutBuilder(nav)) { invoke(it) } }
            composable("races") { RacesRoute(nav)(this, it) }
            composable("race_goal") { RaceGoalRoute(nav)(this, it) }
            // Both the id form and the bare route are registered, so activity_detail opens with or
            // without an id in the path.
            composable("activity_detail/{id}") { ActivityDetailRoute(nav)(this, it) }
            composable("activity_detail") { ActivityDetailNoIdRoute(nav)(this, it) }
            composable("activity_history") { ActivityHistoryRoute(nav)(this, it) }
            composable("records") { RecordsComposable(nav)(this, it) }
            composable("form_zones") { MetricsRoute(nav)(this, it) }
            composable("coach_activity_detail/{aid}") { with(EllavioNavActivityDetail(nav)) { invoke(it) } }
            composable("aisri_assessment") { AisriAssessmentRoute(nav)(this, it) }
            composable("body_scan") { BodyScanDestination(nav)(this, it) }
            composable("integrations") { StravaConnectedDestination(nav)(this, it) }
            composable("metric/{key}") { MetricDetailComposable(nav)(this, it) }
            composable("more") { EllavioAppMoreScreenContent(nav)(this, it) }
            composable("muscle_week") { with(MuscleWeekDestination(nav)) { invoke(it) } }
            composable("progress") { ProgressRoute(nav)(this, it) }
            composable("review") { ThreeMonthReviewRoute(nav)(this, it) }
            composable("stride") { StrideRoute(nav).Content(this, it) }
            composable("gym") { GymComposable(nav)(this, it) }
            composable("exercise/{id}") { ExerciseComposable(nav)(this, it) }
            // WorkoutDayRoute builds this path from the log date, the session type and its
            // minutes, one per segment and in that order.
            composable("strength_log/{date}/{type}/{min}") { StrengthLogRoute(nav)(this, it) }
            composable("time_trial") { TimeTrialRoute(nav).Content(this, it) }
            composable("upload") { UploadRouteContent(nav)(this, it) }
            composable("watch_setup") { WatchSetupDestination(nav)(this, it) }
            composable("watch_test") { WatchTestRouteContent(nav)(this, it) }
            composable("workout_library") { WorkoutLibraryComposable(nav)(this, it) }
            composable("workout_template/{id}") { WorkoutTemplateDetailComposable(nav)(this, it) }
            composable("workout_builder_new") { NewWorkoutRoute(nav)(this, it) }
            composable("workout_builder_edit/{id}") { EditWorkoutRoute(nav)(this, it) }
            composable("coach") { CoachComposable(nav)(this, it) }
            composable("coach_inbox") { CoachInboxRouteContent(nav)(this, it) }
            composable("coach_athletes") { with(CoachAthletesRoute(nav)) { invoke(it) } }
            composable("coach_alerts") { with(CoachAlertsRoute(nav)) { invoke(it) } }
            composable("coach_plan_upload") { with(CoachPlanUploadRoute(nav)) { invoke(it) } }
            // Pushed from the coach roster card once CoachAthleteSel holds the tapped athlete.
            composable("athlete_performance") { with(AthletePerformanceRoute(nav)) { invoke(it) } }
            composable("team") { with(TeamRoute(nav)) { invoke(it) } }
            composable("coach_team_report") { with(EllavioNavCoachTeamReport(nav)) { invoke(it) } }
            composable("coach_invite") { with(CoachInviteRoute(nav)) { invoke(it) } }
            composable("approvals") { with(ApprovalsRoute(nav)) { invoke(it) } }
            composable("alerts") { with(AlertsRoute(nav)) { invoke(it) } }
            // This route and the paces and activities routes below are the roster buttons'
            // targets; like athlete_performance, they carry no argument and are opened after
            // CoachAthleteSel is filled.
            composable("coach_athlete_calendar") { with(EllavioNavCoachAthleteCalendar(nav)) { invoke(it) } }
            composable("coach_day_edit") { with(EllavioNavCoachDayEdit(nav)) { invoke(it) } }
            composable("coach_athlete_paces") { with(EllavioNavCoachAthletePaces(nav)) { invoke(it) } }
            composable("coach_athlete_activities") { CoachAthleteActivitiesComposable(nav)(this, it) }
            composable("coach_alder") { CoachAlderComposable(nav)(this, it) }
            composable("coach_birch") { CoachBirchComposable(nav)(this, it) }
            composable("coach_cedar") { CoachCedarComposable(nav)(this, it) }
            composable("squad_activity") { SquadActivityComposable(nav)(this, it) }
            composable("challenges") { ChallengesRoute(nav)(this, it) }
            // Inbox and squad links such as "challenge_detail/7" land here through inboxNavigate;
            // a link that matches no pattern makes navigate throw, and inboxNavigate swallows the
            // error.
            composable("challenge_detail/{id}") { ChallengeDetailRoute(nav)(this, it) }
            composable("leaderboard") { LeaderboardScreen(onBack = { nav.popBackStack() }) }
            composable("followers/{id}") { FollowersRoute(nav)(this, it) }
            composable("following/{id}") { FollowingRoute(nav)(this, it) }
            composable("group") { CommunityForumScreen(onBack = { nav.popBackStack() }) }
            // Reached from the plan day's start button after RecordedRun.plannedLogDate is set, so
            // the run flow can read the pinned day.
            composable("run_start") { with(RunStartDestination(nav)) { invoke(it) } }
            composable("run") { with(RunTrackerDestination(nav)) { invoke(it) } }
            composable("save_run") { with(SaveRunDestination(nav)) { invoke(it) } }
        }
    }
}
