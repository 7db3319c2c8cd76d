// Stand-in for the host IDE's platform API (eel tunnels): a forwarded port is printed, no socket is opened.
package com.intellij.platform.eel.provider.utils

import com.intellij.platform.eel.EelTunnelsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Forwards the local port to the address for as long as this scope lives. */
fun CoroutineScope.forwardLocalPort(tunnels: EelTunnelsApi, localPort: Int, address: EelTunnelsApi.HostAddress) {
  // Prints only; the platform opens the port and forwards connections.
  println("Forwarding localhost:$localPort to ${address.hostname}:${address.port} in $tunnels")
  coroutineContext.job.invokeOnCompletion { println("Stopped forwarding localhost:$localPort") }
}
