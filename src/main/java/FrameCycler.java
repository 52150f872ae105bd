/*
 * Keeps a list of resource ids and a cursor over them. next and previous move the cursor with
 * wraparound and show the selected entry in secondarySprite. Entries must be added through
 * addFrame before init runs, because init reads the entry at currentIndex and creates the label
 * that the stepping methods write to.
 */
import java.util.Vector;

public final class FrameCycler {

    public int kind;
    public int textId;
    public Vector frames = new Vector();
    public int targetId;
    public int currentIndex;
    public int slotCount;
    public TextBox primarySprite;
    public TextBox secondarySprite;

    /**
     * targetId -1 means no target: a kind-0 item with -1 goes back.
     */
    public FrameCycler() {
        this.targetId = -1;
    }

    /**
     * Labels are created only when textId is nonzero. Only kind 2 gets a second, right-aligned
     * label that shows the current entry.
     */
    public final void init(OptionMenu parent) {
        if (this.textId != 0) {
            this.primarySprite = (TextBox) parent.obtainFrame();
            this.primarySprite.setTextFromResource(this.textId);
            this.primarySprite.hAlign = 0;
            if (this.kind == 2) {
                this.secondarySprite = (TextBox) parent.obtainFrame();
                this.secondarySprite.setTextFromResource((Integer) this.frames.elementAt(this.currentIndex));
                this.secondarySprite.hAlign = 2;
            }
        }
    }

    public final void addFrame(int v) {
        this.frames.addElement(new Integer(v));
    }

    public final void next() {
        ++this.currentIndex;
        // With 3 entries, index 2 steps to 3 and wraps to 0.
        if (this.currentIndex >= this.frames.size()) {
            this.currentIndex = 0;
        }
        // secondarySprite exists only if init ran with kind 2 and a nonzero textId.
        this.secondarySprite.setTextFromResource((Integer) this.frames.elementAt(this.currentIndex));
    }

    public final void previous() {
        --this.currentIndex;
        if (this.currentIndex < 0) {
            // Index 0 wraps to the last entry; with no entries it becomes -1 and elementAt throws.
            this.currentIndex = this.frames.size() - 1;
        }
        this.secondarySprite.setTextFromResource((Integer) this.frames.elementAt(this.currentIndex));
    }
}
