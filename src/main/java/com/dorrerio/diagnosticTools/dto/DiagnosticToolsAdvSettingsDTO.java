/*
 * Groups the advanced settings of the global, heap dump, memory profiler and mutex lock tools into
 * one object. Each section is created with its own defaults, so a getter returns null only if a
 * setter stored null.
 */
package com.dorrerio.diagnosticTools.dto;

public class DiagnosticToolsAdvSettingsDTO {

    /**
     * These initialisers run on every construction, including through the empty constructor. A
     * caller that replaces only some sections therefore keeps default objects for the rest.
     */
    private GlobalSettingsDTO global = new GlobalSettingsDTO();
    private DiagnosticToolsHeapDumpAdvDTO heapDump = new DiagnosticToolsHeapDumpAdvDTO();
    private DiagnosticToolsMemoryProfilerAdvDTO memProfiler = new DiagnosticToolsMemoryProfilerAdvDTO();
    private DiagnosticToolsMutexLockAdvDTO mutexLock = new DiagnosticToolsMutexLockAdvDTO();

    public DiagnosticToolsAdvSettingsDTO() {
    }

    public GlobalSettingsDTO getGlobal() {
        return global;
    }

    public void setGlobal(GlobalSettingsDTO global) {
        this.global = global;
    }

    public DiagnosticToolsHeapDumpAdvDTO getHeapDump() {
        return heapDump;
    }

    public void setHeapDump(DiagnosticToolsHeapDumpAdvDTO heapDump) {
        this.heapDump = heapDump;
    }

    public DiagnosticToolsMemoryProfilerAdvDTO getMemProfiler() {
        return memProfiler;
    }

    public void setMemProfiler(DiagnosticToolsMemoryProfilerAdvDTO memProfiler) {
        this.memProfiler = memProfiler;
    }

    public DiagnosticToolsMutexLockAdvDTO getMutexLock() {
        return mutexLock;
    }

    public void setMutexLock(DiagnosticToolsMutexLockAdvDTO mutexLock) {
        this.mutexLock = mutexLock;
    }

    @Override
    public String toString() {
        return "DiagnosticToolsAdvSettingsDTO{"
                + "global=" + global
                + ", heapDump=" + heapDump
                + ", memProfiler=" + memProfiler
                + ", mutexLock=" + mutexLock + '}';
    }

}
