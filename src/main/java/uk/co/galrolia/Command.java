/*
 * Plain holder for one command's code bytes, scheduling values and description; every field is
 * public and mutable, and the constructor copies each argument unchanged while lastRunTime starts
 * at zero.
 */
package uk.co.galrolia;

class Command
{
    public boolean stream;
    public String  description;
    public byte    commandCode;
    public byte    subcommand;
    public byte    trigger;
    public byte    priority;
    public byte    period;
    public short   timeout;
    public long    lastRunTime;

    public Command(boolean stream, String description, byte commandCode, byte subcommand, byte trigger, byte priority, byte period, short timeout) {
        this.stream = stream;
        this.description = description;
        this.commandCode = commandCode;
        this.subcommand  = subcommand;
        this.trigger  = trigger;
        this.priority = priority;
        this.period   = period;
        this.timeout  = timeout;
        this.lastRunTime = 0;
    }
}
