// Stand-in for the host's terminal emulator connector type.
package com.jediterm.terminal

interface TtyConnector
