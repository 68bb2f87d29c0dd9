// Stand-in for com.gluonhq.attach.runtimeargs.RuntimeArgsService: a placeholder so the module
// required by the cloud client exists; nothing in the tree calls it.
package com.gluonhq.attach.runtimeargs;

/**
 * Placeholder for the runtime arguments service. It has no members, because no caller uses one.
 */
public interface RuntimeArgsService {
}
