/*
 * Empty public class in the exchange package, with no declared members.
 */
package eu.velbelio.scp.exchange;

public class Question {
}
