/*
 * Keeps an ordered list of Attackable children and draws them in list order, shifted by the
 * layer's own x and y. Children reporting isDone are dropped while drawing. Children queued by
 * addPendingChild are appended to the list at the start of the next draw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer extends Drawable {

	private Vector children;
	private Vector pendingChildren;

	public SpriteLayer() {
		children = new Vector(5, 1);
	}

	public final void add(Attackable child) {
		if (children == null) {
			children = new Vector(1, 1);
		}

		children.addElement(child);
	}

	public final void addPendingChild(Attackable child) {
		if (pendingChildren == null) {
			pendingChildren = new Vector(1, 1);
		}

		pendingChildren.addElement(child);
	}

	public final int indexOf(Attackable child) {
		return children.indexOf(child);
	}

	public final void remove(Attackable child) {
		children.removeElement(child);
	}

	public final void insertAt(Attackable child, int index) {
		children.insertElementAt(child, index);
	}

	public final void drawChildren(Graphics g) {
		if (!visible) {
			return;
		}

		if (pendingChildren != null) {
			for (int k = 0; k < pendingChildren.size(); ++k) {
				children.addElement(pendingChildren.elementAt(k));
			}

			pendingChildren = null;
		}

		// Moving the origin by the layer position offsets every child by it; the translate after
		// the loop puts the origin back.
		g.translate(-x, -y);

		Attackable child;
		for (int k = 0; k < children.size(); ++k) {
			if ((child = (Attackable) children.elementAt(k)) != null) {
				if (child.isDone()) {
					children.removeElement(child);
					// Stepping back keeps the element that moved into the removed slot from being
					// skipped.
					--k;
				} else {
					child.render(g);
				}
			}
		}

		g.translate(x, y);
	}
}
