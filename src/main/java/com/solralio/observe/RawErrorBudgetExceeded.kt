/*
 * Signals that a walker has used up its node or text budget.
 */
package com.solralio.observe

internal class RawErrorBudgetExceeded : RuntimeException()
