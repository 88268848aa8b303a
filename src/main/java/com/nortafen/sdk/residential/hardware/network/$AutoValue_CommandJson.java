/*
 * Immutable value holding one int command; equality and hashing use that int alone, so any
 * CommandJson with the same command compares equal, whatever its subclass.
 */
package com.nortafen.sdk.residential.hardware.network;

abstract class $AutoValue_CommandJson extends CommandJson {

  private final int command;

  $AutoValue_CommandJson(
      int command) {
    this.command = command;
  }

  @Override
  public int command() {
    return command;
  }

  @Override
  public String toString() {
    return "CommandJson{"
        + "command=" + command
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CommandJson) {
      CommandJson that = (CommandJson) o;
      return this.command == that.command();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Example: command 5 gives 1 × 1000003 = 1000003, then 1000003 XOR 5 = 1000006.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= command;
    return h$;
  }

}
