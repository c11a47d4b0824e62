package kd.isc.iscb.util.misc;

/**
 * Stand-in for the host platform's pair; the connector only names it in signatures.
 */
public class Pair<A, B> {
}
