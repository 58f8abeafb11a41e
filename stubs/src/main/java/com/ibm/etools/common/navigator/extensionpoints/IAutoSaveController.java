// Stand-in for the IBM navigator's IAutoSaveController, written from this plug-in's callers
// (AbstractAutosaveController implements it; nothing calls through it).
package com.ibm.etools.common.navigator.extensionpoints;

public interface IAutoSaveController {
}
