// Stand-in for org.braledex.opendj.ldap.messages, written from this project's calls.
package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.Control;

/**
 * The final response of an operation: result code, diagnostic message and response controls.
 */
public class Result implements Response {
    private ResultCode resultCode;
    private String diagnosticMessage = "";
    private final List<Control> controls = new ArrayList<>();

    Result(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /** True for the success result code only. */
    public boolean isSuccess() {
        return resultCode.equals(ResultCode.SUCCESS);
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public Result setDiagnosticMessage(String diagnosticMessage) {
        this.diagnosticMessage = diagnosticMessage == null ? "" : diagnosticMessage;
        return this;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    public Result addControl(Control control) {
        controls.add(control);
        return this;
    }

    /** Copies the result code, diagnostic message and controls of the other result. */
    public Result copyFrom(Result other) {
        resultCode = other.resultCode;
        diagnosticMessage = other.diagnosticMessage;
        if (other != this) {
            controls.clear();
            controls.addAll(other.controls);
        }
        return this;
    }
}
