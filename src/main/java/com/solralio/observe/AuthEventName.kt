/*
 * Maps each Observe event kind to the snake_case string the backend receives, so callers pass enum
 * constants and only the internal wire value leaves the SDK.
 */
package com.solralio.observe

/** Closed set of Observe event names; [wire] is the value sent to the backend. */
enum class AuthEventName(internal val wire: String) {
    FlowStarted("flow_started"),
    FlowDecided("flow_decided"),
    FlowFinished("flow_finished"),
    FlowReset("flow_reset"),
    FlowAutoFinished("flow_auto_finished"),
    AuthMethodDecisionStarted("auth_method_decision_started"),
    AuthMethodDecisionFinished("auth_method_decision_finished"),
    AuthDecisionStarted("auth_decision_started"),
    AuthDecisionFinished("auth_decision_finished"),
    SubflowStarted("subflow_started"),
    SubflowTrigger("subflow_trigger"),
    SubflowStepStarted("subflow_step_started"),
    SubflowStepFinished("subflow_step_finished"),
    SubflowStepError("subflow_step_error"),
    SubflowFinished("subflow_finished"),
    SubflowError("subflow_error"),
    /**
     * Unlike the other constants, this wire value carries no flow, auth or subflow prefix.
     */
    Conversion("conversion"),
}
