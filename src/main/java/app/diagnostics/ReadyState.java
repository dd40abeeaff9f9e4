/*
 * Successful DraftResult that carries the produced JSON text together with the draft map.
 * Equality, hashing and the Ready(...) text form all use both fields.
 */
package app.diagnostics;

import java.util.LinkedHashMap;

public final class ReadyState
    implements DraftResult
{
    public final String json;
    public final LinkedHashMap draft;

    public ReadyState(String json, LinkedHashMap draft)
    {
        this.json = json;
        this.draft = draft;
    }

    @Override
    public final boolean equals(Object o)
    {
        if(this != o) {
            return o instanceof ReadyState readyState
                && this.json.equals(readyState.json)
                && this.draft.equals(readyState.draft);
        }
        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = this.json.hashCode();
        // Uses the usual 31-based combination: a json hash of 2 and a draft hash of 5 give 2 * 31
        // + 5 = 67.
        return this.draft.hashCode() + result * 31;
    }

    @Override
    public final String toString()
    {
        return "Ready(json=" + this.json + ", draft=" + this.draft + ")";
    }
}
