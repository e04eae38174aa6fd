/*
 * Holds either an integer or a string version, and the public constructors never set both; a
 * shared instance holding neither stands for the unknown version.
 */
package io.confluent.encryption.common.crypto.cipher;

import java.util.Objects;
import java.util.Optional;

/**
 * The version of a cipher: a number or a text. The unknown version orders below all others,
 * numbers order numerically and texts by their natural order.
 */
public final class CipherVersion implements Comparable<CipherVersion> {

  private static final CipherVersion UNKNOWN = new CipherVersion(null, null);

  private final Integer version;
  private final String versionString;

  private CipherVersion(Integer version, String versionString) {
    this.version = version;
    this.versionString = versionString;
  }

  public CipherVersion(int version) {
    this(version, null);
  }

  public CipherVersion(String version) {
    this(null, version);
  }

  static CipherVersion unknown() {
    return UNKNOWN;
  }

  public Optional<Integer> getVersion() {
    return Optional.ofNullable(version);
  }

  public Optional<String> getVersionString() {
    return Optional.ofNullable(versionString);
  }

  private int rank() {
    // Ranks the kinds as unknown 0, number 1 and text 2, so any number sorts before any text.
    return version != null ? 1 : versionString != null ? 2 : 0;
  }

  @Override
  public int compareTo(CipherVersion other) {
    int byKind = Integer.compare(rank(), other.rank());
    if (byKind != 0) {
      return byKind;
    }
    // The ranks are equal here, so both sides hold the same kind: numbers 2 and 10 compare
    // negative, while texts "2" and "10" compare positive.
    return version != null ? version.compareTo(other.version)
        : versionString != null ? versionString.compareTo(other.versionString) : 0;
  }

  @Override
  public boolean equals(Object o) {
    // Equality compares both fields, so two separately built versions of 3 are equal.
    if (!(o instanceof CipherVersion)) {
      return false;
    }
    CipherVersion other = (CipherVersion) o;
    return Objects.equals(version, other.version)
        && Objects.equals(versionString, other.versionString);
  }

  @Override
  public int hashCode() {
    return Objects.hash(version, versionString);
  }

  @Override
  public String toString() {
    // The unknown version prints as UNKNOWN.
    return version != null ? version.toString() : versionString != null ? versionString : "UNKNOWN";
  }
}
