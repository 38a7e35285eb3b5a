/*
 * Two power modes, where only POCKET reports that it uses the system call.
 */
package com.ixdaren.protocol

enum class PowerMode {
  MOUNTED,
  POCKET;

  val usesSystemCall: Boolean get() = this == POCKET
}
