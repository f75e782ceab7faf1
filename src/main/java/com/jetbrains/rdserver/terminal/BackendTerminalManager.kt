/*
 * Lets a backend project share shell terminals with remote client sessions and keeps each terminal
 * tab's look in step with that sharing. The constructor registers BackendTtyConnector as the tool
 * window's connector wrapper, and the sharing state lives in that connector's shared property.
 * Sharing and unsharing flip that property, then bind or unbind the widget on each remote
 * session's BackendTerminalHost. A session that joins later is bound to every terminal already
 * shared. Presentation reads the shared flag and whether guests are present to set the tab icon
 * and title tag, using message keys taken from two EncodedStrings tables.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.codeWithMe.ClientId
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rdserver.CodeWithMePluginBundle
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * Per-project service, reached through getInstance.
 */
class BackendTerminalManager(private val project: Project) {
  init {
    // Every method below casts the connector to BackendTtyConnector and skips widgets whose
    // connector has any other type, so sharing depends on this wrapper.
    TerminalToolWindowManager.getInstance(project).ttyConnectorWrapper = ::BackendTtyConnector
  }

  companion object {
    /**
     * Holds the two keys for the tab labels. Both lookups pass the same commonPart, so only the
     * other two arguments choose the entry and its key.
     */
    private val managerStrings = EncodedStrings(
      34,
      arrayOf(
        "\u0039\u0009\u0005\u0003\u0053\u003c\u0057\u0001\u0039\u0001\u0039\u0001\u0039\u0001\u0039\u0001\u0039\u0001\u0039\u0001\u0039\u0001\u0039",
        "\u003b\u005e\u00d8\u006e\u00ff\u0041\u0017\u0078\u0007\u00b0\u004c\u00c6\u000c\u00d1\u00a5\u0015\u00cb\u0012\u0039\u00f5\u0098\u001b\u00f7\u00ef\u0016\u00ad\u0020\u0016\u0015\u00d0\u002d\u00ec\u00ea\u008d\u0052\u002f"
      ),
      intArrayOf(7, 17),
      intArrayOf(85, 80),
      intArrayOf(10, 53, 60, 58, 99, 27, 67),
      intArrayOf(
        239, 247, 174, 68, 31, 77, 52, 255, 230, 248, 218, 118, 48, 55, 193, 188,
        124, 120, 74, 244, 53, 166, 159, 195, 73, 122, 21, 47, 252, 1, 151, 23,
        96, 81, 70, 238, 201, 135, 91, 216, 54, 150, 250, 169, 109, 175, 78, 46,
        79, 41, 237, 161, 133, 12, 148, 36, 76, 134, 154, 71, 181, 132, 63, 8,
        209, 184, 215, 139, 191, 44, 20, 138, 89, 98, 173, 110, 202, 167, 240, 42,
        67, 235, 157, 13, 114, 128, 236, 224, 99, 32, 34, 194, 242, 85, 143, 180,
        18, 40, 183, 149, 208, 117, 50, 141, 155, 223, 17, 6, 221, 251, 102, 254,
        119, 136, 15, 38, 58, 3, 137, 30, 168, 145, 198, 219, 253, 197, 0, 60,
        45, 179, 107, 192, 116, 62, 246, 115, 33, 87, 56, 43, 177, 37, 121, 210,
        75, 214, 123, 190, 27, 226, 243, 204, 35, 222, 125, 4, 164, 212, 241, 131,
        2, 39, 101, 14, 207, 163, 249, 232, 213, 61, 206, 182, 140, 172, 29, 165,
        233, 112, 104, 211, 178, 228, 59, 90, 57, 152, 106, 72, 24, 84, 111, 22,
        130, 147, 94, 113, 229, 176, 28, 146, 160, 92, 49, 225, 103, 108, 64, 88,
        126, 80, 65, 7, 203, 129, 156, 5, 16, 19, 83, 185, 93, 95, 51, 200,
        227, 100, 10, 234, 158, 205, 9, 170, 142, 11, 144, 162, 187, 189, 26, 199,
        245, 105, 217, 25, 153, 86, 231, 66, 69, 127, 186, 97, 220, 171, 82, 196
      ),
      0x193
    )

    /**
     * Holds the key for the banner text used by addShareTerminalLabel. Its records and indexMask
     * are separate from managerStrings, so lookup arguments from one table are not valid for the
     * other.
     */
    private val companionStrings = EncodedStrings(
      9,
      arrayOf(
        "\u0072\u0022\u0021\u0014\u0026\u000c\u0025\u0001\u0072\u0001\u0072\u0001\u0072\u0001\u0072",
        "\u00b4\u00ea\u002d\u0014\u00e6\u00a1\u000a\u00dc\u0079\u003a\u0041\u002d\u00b2\u0072\u0023\u0036\u00da\u00ce\u00c9\u0083\u0021\u00ce\u005e"
      ),
      intArrayOf(7, 23),
      intArrayOf(37, 58),
      intArrayOf(49, 110, 104, 93, 102, 91, 66),
      intArrayOf(
        25, 159, 138, 208, 48, 22, 76, 166, 89, 50, 101, 152, 121, 66, 23, 32,
        114, 92, 140, 230, 36, 41, 126, 163, 130, 73, 154, 135, 75, 157, 244, 24,
        228, 248, 213, 185, 97, 39, 61, 88, 139, 104, 187, 43, 178, 115, 56, 6,
        212, 14, 191, 47, 246, 26, 67, 195, 7, 112, 129, 69, 54, 227, 181, 240,
        211, 237, 12, 107, 21, 165, 155, 102, 241, 57, 251, 42, 231, 146, 169, 11,
        136, 44, 162, 214, 216, 133, 180, 186, 82, 45, 28, 117, 59, 151, 80, 173,
        153, 250, 96, 79, 87, 226, 124, 210, 71, 103, 198, 131, 34, 8, 113, 204,
        60, 119, 40, 58, 161, 233, 122, 197, 219, 192, 229, 171, 224, 111, 189, 209,
        137, 188, 98, 147, 31, 1, 16, 196, 38, 205, 179, 91, 90, 35, 170, 156,
        68, 249, 193, 53, 218, 221, 194, 83, 37, 52, 81, 116, 150, 239, 176, 158,
        255, 199, 128, 207, 217, 142, 94, 206, 202, 253, 118, 95, 10, 27, 235, 17,
        105, 232, 30, 134, 149, 242, 175, 29, 141, 86, 223, 99, 247, 85, 19, 72,
        100, 64, 236, 70, 109, 62, 190, 65, 0, 74, 93, 55, 220, 33, 222, 200,
        184, 164, 4, 132, 46, 201, 49, 238, 245, 148, 20, 215, 110, 78, 177, 51,
        63, 143, 106, 120, 5, 252, 203, 172, 77, 174, 2, 234, 108, 144, 9, 13,
        145, 15, 243, 254, 182, 168, 84, 123, 125, 160, 18, 183, 3, 167, 225, 127
      ),
      0xffffc6d0.toInt()
    )

    fun getInstance(project: Project): BackendTerminalManager {
      return project.getService(BackendTerminalManager::class.java)
    }

    fun addShareTerminalLabel(widget: TerminalWidget, disposable: Disposable) {
      // A child of the caller's disposable, so the banner goes away when that disposable does,
      // when the user closes it, or when sharing stops.
      val labelDisposable = Disposer.newDisposable(disposable)
      widget.addNotification(EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor()).apply {
        text = CodeWithMePluginBundle.message(companionStrings.lookup(-1562223330 - 21283, 1562223330 + 18779, 101551768981294L.toInt()))
        setCloseAction {
          Disposer.dispose(labelDisposable)
        }
      }, labelDisposable)
      // Once a connector exists, any switch of shared to false disposes the banner, for as long as
      // the connector's lifetime lasts.
      widget.ttyConnectorAccessor.executeWithTtyConnector {
        // This is a hard cast, unlike the soft casts in shareTerminal and stopSharingTerminal, so
        // a connector of another type throws here.
        it as BackendTtyConnector
        it.shared.advise(it.lifetime) { shared ->
          if (!shared) {
            Disposer.dispose(labelDisposable)
          }
        }
      }
    }
  }

  // Strings kept XOR-masked in packed blobs; each one is unmasked on its first lookup and then cached.
  private class EncodedStrings(
    count: Int,
    blobs: Array<String>,
    firstLengths: IntArray,
    blobKeys: IntArray,
    charMask: IntArray,
    private val keyTable: IntArray,
    private val indexMask: Int
  ) {
    private val encoded = arrayOfNulls<String>(count)
    private val decoded = arrayOfNulls<String>(count)

    /**
     * Each blob stores records back to back. The first record's length comes from firstLengths,
     * and every later record is preceded by one char that holds its length. Records are stored
     * into encoded in order across all blobs, so count must be at least the total number of
     * records.
     */
    init {
      var index = 0
      for (part in blobs.indices) {
        val blob = blobs[part]
        var length = firstLengths[part]
        var position = 0
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          var i = 0
          // A do-while loop needs at least one char, so a record of length zero would throw on
          // chars[0].
          do {
            // Each char is XORed with its blob's key and with charMask cycled every 7 positions.
            chars[i] = (chars[i].code xor (blobKeys[part] xor charMask[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          encoded[index++] = String(chars).intern()
          position += length
          // Stops when the record ends at or past the end of the blob. Otherwise the next char
          // gives the length of the following record.
          if (position >= blob.length) break
          length = blob[position].code
          position++
        }
      }
    }

    fun lookup(indexPart: Int, keyPart: Int, commonPart: Int): String {
      // Neither argument is a plain index. The index is indexPart XOR commonPart XOR indexMask,
      // cut to 16 bits, so callers pass split values that only combine into the entry here.
      val index = (indexPart xor commonPart xor indexMask) and 0xffff
      // After the first call for an index, later calls return the cached string.
      decoded[index]?.let { return it }
      val chars = encoded[index]!!.toCharArray()
      // The first encoded char selects an entry of the 256-entry keyTable, and that offset is
      // subtracted from both starting keys.
      val start = keyTable[chars[0].code and 0xff]
      val mixed = keyPart xor commonPart
      // The low byte of keyPart XOR commonPart seeds even positions, and the next byte seeds odd
      // positions. For example, a low byte of 10 with a start of 200 gives 10 - 200 + 256 = 66.
      var evenKey = (mixed and 0xff) - start
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - start
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and XORed with the char
          // just unmasked. Each position therefore depends on every earlier position of the same
          // parity, so a string can only be unmasked from its start.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val value = String(chars).intern()
      // The cache has no lock, so two concurrent first lookups may each compute the string and
      // store it.
      decoded[index] = value
      return value
    }
  }

  /**
   * Opens a new local shell tab and passes it to shareTerminal, whose work runs through
   * executeWithTtyConnector.
   */
  fun createNewSharedTerminal(sessionId: String, sessionName: @Nls String?) {
    val widget = TerminalToolWindowManager.getInstance(project)
      .createLocalShellWidget(null, sessionName, true, false).asNewWidget()
    shareTerminal(widget, sessionId)
  }

  fun shareTerminal(widget: TerminalWidget, sessionId: String) {
    widget.ttyConnectorAccessor.executeWithTtyConnector {
      // A widget with another connector type is left unshared and nothing reports it.
      val connector = it as? BackendTtyConnector ?: return@executeWithTtyConnector
      // The session id is set before the shared flag flips and before the binds below.
      connector.sessionId = sessionId
      updateTerminalSharingState(widget, true)
      // Each remote session is bound inside its own ClientId context. A failure for one session is
      // logged and the loop continues with the rest.
      for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
        ClientId.withClientId(session.clientId) {
          runCatching {
            // The result of asJediTermWidget is cast hard to ShellTerminalWidget. If the cast
            // fails it throws, but runCatching catches it and only this session is skipped.
            BackendTerminalHost.getInstance(session)
              .bind(JBTerminalWidget.asJediTermWidget(widget) as ShellTerminalWidget, connector)
          }.getOrLogException(logger<ClientSessionsManager>())
        }
      }
    }
  }

  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use shareTerminal(TerminalWidget, String) instead", ReplaceWith("shareTerminal(widget.asNewWidget(), sessionId)"))
  fun shareTerminal(widget: ShellTerminalWidget, sessionId: String) {
    // Converts the old widget type and forwards it to the TerminalWidget overload.
    shareTerminal(widget.asNewWidget(), sessionId)
  }

  fun stopSharingTerminal(widget: TerminalWidget) {
    widget.ttyConnectorAccessor.executeWithTtyConnector {
      // Mirrors shareTerminal: it clears the flag first, then unbinds every remote session, and
      // leaves sessionId as it was.
      val connector = it as? BackendTtyConnector ?: return@executeWithTtyConnector
      updateTerminalSharingState(widget, false)
      for (session in ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE)) {
        ClientId.withClientId(session.clientId) {
          runCatching {
            BackendTerminalHost.getInstance(session)
              .unbind(connector)
          }.getOrLogException(logger<ClientSessionsManager>())
        }
      }
    }
  }

  /**
   * Binds a joining session to every tab that is a shell widget with a shared BackendTtyConnector.
   * There is no runCatching or ClientId switch here, so a failing bind propagates and stops the
   * remaining binds.
   */
  fun connectClientToAllSharedTerminals(session: ClientProjectSession) {
    TerminalToolWindowManager.getInstance(project).terminalWidgets
      .filter { ShellTerminalWidget.asShellJediTermWidget(it) != null }
      .forEach {
        (it.ttyConnector as? BackendTtyConnector)?.takeIf { it.shared.value }?.let { connector ->
          BackendTerminalHost.getInstance(session)
            .bind(ShellTerminalWidget.asShellJediTermWidget(it)!!, connector)
        }
      }
  }

  fun updateTerminalSharingState(widget: TerminalWidget, shared: Boolean) {
    val backendConnector = widget.ttyConnector as? BackendTtyConnector ?: return
    val sharedProperty = backendConnector.shared
    // Returning early on an unchanged value means repeated calls neither set the property again
    // nor redraw the tab.
    if (sharedProperty.value == shared) return
    sharedProperty.set(shared)
    updateTerminalSharingPresentation(widget)
  }

  fun updateTerminalSharingPresentation(widget: TerminalWidget) {
    val backendConnector = widget.ttyConnector as? BackendTtyConnector ?: return
    val isShared = backendConnector.shared.value
    // A label and icon appear only when guests are present. Shared gives the shared label and
    // icon, and unshared gives its own label with no icon. With no guests both are null, which
    // clears any tag and icon set earlier.
    val (label, icon) = if (UserManager.getInstance(project).hasGuests.value) {
      if (isShared) Pair(CodeWithMePluginBundle.message(managerStrings.lookup(-2109047370 - 42994, 2109047370 + 54297, 63816809960542L.toInt())),
                         AllIcons.CodeWithMe.CwmShared)
      else Pair(CodeWithMePluginBundle.message(managerStrings.lookup(-2109047370 - 42991, 2109047370 + 53416, 63816809960542L.toInt())),
                null)
    }
    else {
      Pair(null, null)
    }
    // A widget without a container in the tool window is not updated.
    val content = TerminalToolWindowManager.getInstance(project).getContainer(widget)?.content ?: return
    // The tab shows its icon slot only while an icon is set.
    content.putUserData(ToolWindow.SHOW_CONTENT_ICON, icon != null)
    content.icon = icon
    // The label goes on the title's tag, not its main text, so a user-set title is kept.
    widget.terminalTitle.change { tag = label }
  }
}
