/*
 * An immutable pair of a script file name and its content, as handed to
 * ScheduleEntityWriter.saveScript for deployment.
 */
package kd.bos.schedule.dataentity;

public class DeployScriptEntity {
    private final String fileName;
    private final String scriptContent;

    public DeployScriptEntity(String fileName, String scriptContent) {
        this.fileName = fileName;
        this.scriptContent = scriptContent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getScriptContent() {
        return scriptContent;
    }
}
