/*
 * Immutable pair of a capability type and its availability status, both required. Equality and
 * hashing combine the two fields, so two capabilities match only when type and status both agree.
 */
package com.nortafen.sdk.commercial.network.wallet.values;

abstract class $AutoValue_Capability extends Capability {

  private final Type type;

  private final Availability status;

  $AutoValue_Capability(
      Type type,
      Availability status) {
    // Each null argument is rejected in turn, so type is checked before status and the message
    // names the first missing field.
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public Availability getStatus() {
    return status;
  }

  @Override
  public String toString() {
    return "Capability{"
        + "type=" + type + ", "
        + "status=" + status
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Capability) {
      Capability that = (Capability) o;
      return (this.type.equals(that.getType()))
           && (this.status.equals(that.getStatus()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Fields are folded in a fixed order: 1 times 1000003, XOR the type's hash, times 1000003
    // again with int overflow wrapping, then XOR the status's hash.
    int h = 1;
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    return h;
  }

}
