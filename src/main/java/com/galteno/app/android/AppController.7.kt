package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.Clock
import com.galteno.app.core.Glyphs
import com.galteno.app.core.MailProof
import com.galteno.app.core.Prompt
import com.galteno.app.core.RequestKind
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.StatementCheck
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file holds one part of the AppController class. This part covers the
// answers offered for a request, the approve, decline and choose-answer actions,
// and the building of the settings, server and info screens. The members below
// are declared in the other parts and are used here:
//
// var screen: Screen
// var appearance: Appearance
// val wantsNotifications: Boolean
// fun server(id: String): PairedServer?
// fun hostOf(s: Screen): String
// fun homeLoading(): List<HomeServer>
// fun refreshNotifications()
// fun homeHidden()
// fun runCheck()
// fun detailsBusy(id: String): Boolean
// class Adding
class AppController(
  private val scope: CoroutineScope,
  internal val clock: Clock,
  private val words: Words,
  private val notifications: NotificationAccess,
  private val settings: AppSettings,
  private val list: ServerList,
) {
  @Volatile
  internal var adding: Adding? = null
  private var job: Job? = null
  internal val answered: ConcurrentMap<String, Boolean> = ConcurrentHashMap()

  /**
   * "once" always comes first. Longer answers follow only if the request lists them and the server
   * reports "answers" support.
   */
  private suspend fun offeredAnswers(s: PairedServer, listed: List<String>): List<String> {
    val longer = StatementCheck.LONGER.filter { it in listed }
    if (longer.isEmpty()) return listOf("once")
    // Cancellation is rethrown so a cancelled coroutine stops. Any other failure to ask the server
    // falls back to offering "once" alone.
    val can = try { s.approvals.can() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptySet() }
    return if ("answers" in can) listOf("once") + longer else listOf("once")
  }

  /** Sends the button the person pressed; pressing the current answer again does nothing. */
  fun chooseAnswer(answer: String) {
    val r0 = this.screen as? Screen.Request ?: return
    val target = this.server(r0.server.id) ?: return
    if (r0.busy) return
    if (r0.kind != RequestKind.ACTION || answer !in r0.answers || answer == r0.answer) return
    // A new answer is only taken while the statement is showing or after a refusal or failure,
    // never while loading or after the end.
    if (r0.state !is RequestState.Showing && r0.state !is RequestState.Refused && r0.state !is RequestState.Failed) return
    // The old prompt is closed and the old task cancelled first, so only the new task writes the
    // screen.
    target.approvals.dismiss()
    this.job?.cancel()
    // A request that has already ended cannot be answered. Its answers are cleared so nothing more
    // can be chosen.
    if (r0.ended(clock.nowMillis())) {
      this.screen = r0.copy(state = RequestState.Failed(ApprovalFailure.NOT_WAITING), confirm = false, answers = emptyList(), answer = "")
      return
    }
    this.screen = r0.copy(state = RequestState.Loading, confirm = false, answer = answer)
    this.job = this.scope.launch { chooseAnswerTask(target, r0, answer, this@AppController) }
  }

  /** Approves the shown statement through the system prompt while it is still current; a late one fails instead. */
  fun approve(shown: CheckedStatement) {
    val r0 = this.screen as? Screen.Request ?: return
    val server = this.server(r0.server.id) ?: return
    val services = server.approvals ?: return
    val wouldSign = r0.state as? RequestState.Showing ?: return
    // Identity, not equality: a statement that was shown again or refreshed is a new object and is
    // ignored, even with the same content.
    if (wouldSign.statement !== shown) return
    if (r0.busy) return
    // Past the deadline the failure depends on what the deadline was. It is NOT_WAITING when it
    // was the end of the request, otherwise EXPIRED. The open system prompt is closed as well.
    if (clock.nowMillis() > wouldSign.until) {
      this.screen = r0.copy(state = RequestState.Failed(if (wouldSign.untilIsTheEnd) ApprovalFailure.NOT_WAITING else ApprovalFailure.EXPIRED))
      services.dismiss()
      return
    }
    this.screen = r0.copy(busy = true)
    val words = when (r0.kind) {
      RequestKind.SIGNIN -> this.words.signInPromptTitle
      RequestKind.SIGNIN_SWITCH -> this.words.switchPromptTitle
      RequestKind.SENT -> this.words.sentPromptTitle
      else -> this.words.approvePromptTitle
    }
    // The prompt only counts as shown while the screen still holds this server's same request.
    val prompt = Prompt(title = words, promise = shown.shownLines.first(), resource = Glyphs.escaped(r0.server.label), onShown = { val current = this.screen as? Screen.Request; current?.isOf(r0.server.id, r0.requestId) == true })
    this.job = this.scope.launch { approveTask(services, shown, prompt, this@AppController, r0) }
  }

  fun askDecline() {
    val r0 = this.screen as? Screen.Request ?: return
    if (r0.busy or (r0.state is RequestState.Approved) or (r0.state is RequestState.Declined)) return
    this.screen = r0.copy(confirm = true)
  }

  fun cancelDecline() {
    val r0 = this.screen as? Screen.Request ?: return
    this.screen = r0.copy(confirm = false)
  }

  fun decline() {
    val r0 = this.screen as? Screen.Request ?: return
    val server = this.server(r0.server.id) ?: return
    val services = server.approvals ?: return
    if (r0.busy) return
    services.dismiss()
    this.job?.cancel()
    // Declining clears any typed passphrase.
    this.screen = r0.copy(state = RequestState.Loading, busy = true, confirm = false, passphrase = "")
    this.job = this.scope.launch { declineTask(services, r0, this@AppController) }
  }

  /** Gives the request up and goes back home. */
  fun leaveRequest() {
    val r0 = this.screen as? Screen.Request ?: return
    job?.cancel()
    this.server(r0.server.id)?.approvals?.dismiss()
    this.screen = Screen.Home(this.homeLoading())
  }

  internal fun requestStateOf(st: ApprovalFlow.State): RequestState = when (st) {
    is ApprovalFlow.State.Showing -> RequestState.Showing(st.statement, st.until, st.untilIsTheEnd)
    is ApprovalFlow.State.Signing -> RequestState.Showing(st.showing.statement, st.showing.until, st.showing.untilIsTheEnd)
    is ApprovalFlow.State.Refused -> RequestState.Refused(st.why)
    is ApprovalFlow.State.Failed -> RequestState.Failed(st.why)
    is ApprovalFlow.State.Approved -> RequestState.Approved
    is ApprovalFlow.State.Confirmed -> RequestState.Approved
    is ApprovalFlow.State.WrongNumber -> RequestState.AskNumber(true)
    is ApprovalFlow.State.Declined -> RequestState.Declined
    ApprovalFlow.State.Idle -> RequestState.Loading
  }

  // --- settings ---
  fun openSettings() {
    this.homeHidden()
    this.refreshNotifications()
    this.screen = this.settingsScreen()
  }

  fun openAppearance() {
    this.homeHidden()
    this.screen = Screen.AppearancePage(this.appearance)
  }

  fun chooseAppearance(choice: Appearance) {
    this.settings.appearance = choice
    // Reads the value back from settings, so the screen shows what was stored.
    this.appearance = this.settings.appearance
    if (this.screen is Screen.AppearancePage) this.screen = Screen.AppearancePage(this.appearance)
  }

  /** Switches quick approval, only while the settings screen offers it. */
  fun setQuickApprove(on: Boolean) {
    val st = this.screen as? Screen.Settings ?: return
    if (st.quickApprove == null) return
    this.settings.quickApprove = on
    this.screen = st.copy(quickApprove = this.settings.quickApprove)
  }

  private fun settingsScreen(): Screen.Settings = Screen.Settings(
    servers = this.rows(),
    full = this.list.getEntries().size >= 8,
    open = this.adding?.takeIf { it.goingOn }?.shown?.takeUnless { it is Screen.ConfirmHost }?.let { this.hostOf(it) },
    quickApprove = if (this.wantsNotifications) this.settings.quickApprove else null,
    appearance = this.appearance,
    notifications = if (this.wantsNotifications) this.notifications.enabled() else null,
  )

  fun openPairing() {
    val shown = this.adding?.takeIf { it.goingOn }?.shown ?: return
    this.homeHidden()
    this.screen = shown
  }

  private fun rows(): List<ServerRow> = list.getEntries().map { e ->
    ServerRow(tag = this.list.tagOf(e), host = e.record.hostAndPort, sleep = e.state == ServerEntry.State.OFFERED, quick = this.answered[e.id], noMail = e.state == ServerEntry.State.PAIRED && e.pcKey == null, name = this.list.accountOf(e))
  }

  fun openServer(id: String) {
    val info = this.infoOf(id) ?: return
    this.screen = Screen.ServerPage(info, busy = this.detailsBusy(id))
  }

  /** Everything shown about one server, with the fingerprint of a pairing still waiting for it. */
  internal fun infoOf(id: String): ServerInfo? {
    val e = this.list.get(id) ?: return null
    val s = this.server(id)
    // When no server is paired yet, the fingerprint comes from a pairing waiting for this id. With
    // neither, it is an empty string.
    val waiting = (this.adding?.takeIf { it.id == id }?.shown as? Screen.Waiting)
    return ServerInfo(
      tag = this.list.tagOf(e),
      host = e.record.hostAndPort,
      version = e.record.org,
      account = this.list.accountOf(e),
      saved = e.name,
      fingerprint = s?.fingerprint ?: waiting?.fingerprint ?: "",
      advertised = e.details,
      sign = this.wantsNotifications && s != null,
      checkTitle = s?.approvals?.opened?.grade,
      key = e.pcKey?.takeIf { e.provenByMail }?.let { MailProof.keyFingerprint(it) },
      paired = e.state == ServerEntry.State.PAIRED,
    )
  }

  fun openCheck() {
    this.homeHidden()
    this.refreshNotifications()
    this.runCheck()
  }

  /** Runs the check again only while its screen is shown. */
  fun checkAgain() {
    if (this.screen is Screen.Check) this.runCheck()
  }

}
