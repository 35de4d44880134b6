/*
 * Builds a side bar made of an optional top composite stacked above a DDExpandBar, with both
 * arranged by a FormLayout. Non-top SideTabItems become expand items, and tabItems is kept in the
 * same index order as the bar, so expand and collapse events can find their SideTabItem by index.
 * In single-expand mode exactly one item stays open; with SWT.MULTI several items may be open, and
 * dragging resizes them. Every add, remove, expand, collapse or size change ends in resize(),
 * which shares the vertical space among the expanded items. A drag reads and writes the shared
 * fields itemSelected, startY, sizeY and dragging.
 */
package com.galretia.userinterface.util;

import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.events.SideBarListener;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DragDetectEvent;
import org.eclipse.swt.events.DragDetectListener;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DDExpandBar;
import org.eclipse.swt.widgets.DDExpandItem;

/**
 * This class contains the "side menu/bar", both its top item/bar and the expandable bar
 *
 */
public final class SideTab extends Composite {

	
	//keys used in Item.setData()
	private final static String FIXEDHEIGHT = "FIXEDHEIGHT";
	/**
	 * Set together with FIXEDHEIGHT when addItem receives a positive height. A NORESIZE item
	 * cannot be drag-resized, does not count as another open item when deciding whether a collapse
	 * is allowed, and never receives leftover space.
	 */
	private final static String NORESIZE = "NORESIZE";

	private DDExpandBar expandBar;
	private Composite topComposite;
	private boolean topCompositeVisible = false;
	/**
	 * In multi mode this is the item being drag-resized. In single mode it is the first item
	 * added, and items added after it start collapsed.
	 */
	private DDExpandItem itemSelected = null;
	/**
	 * startY is the mouse y at drag start and sizeY is the item height at drag start; both are
	 * reset to -1 when no drag target is found.
	 */
	private int startY = -1;
	private int sizeY = -1;
	/**
	 * True from a detected drag until mouse up; while it is set, multi-mode collapses are vetoed.
	 */
	private boolean dragging = false;
	private boolean multiExpand = false;
	//for events to the sidebar
	private Vector<SideBarListener> eventSideBarListeners = new Vector<SideBarListener>(); 
	
	/* used for resize  */
	private int lastHeight;
	/**
	 * Parallel to the expand bar items by index; the top item is never stored here.
	 */
	private Vector<SideTabItem> tabItems = new Vector<SideTabItem>();
	private SideTabItem topTabItem;

	public SideTab(Composite parent, int style, String skinStyleName) {
		super(parent, style);
		Skinner.getInstance().skinThis(skinStyleName, this);
		// Any style containing SWT.MULTI switches to multi-expand behaviour. This must be decided
		// before the listeners are installed at the end of the constructor.
		if ( (style & SWT.MULTI) == SWT.MULTI) {
			multiExpand = true;
		}
		FormData fd;
		setLayout(new FormLayout());
		// Size changes are routed to controlResized, which recomputes item heights only when the
		// available height actually changes.
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(final ControlEvent event) {
				SideTab.this.controlResized(event);
			}
		});
	
		
		int styleAttr = Skinner.getInstance().getStyleBits(".topitem", this, SWT.BORDER);
		topComposite = new Composite(this, styleAttr);
		Skinner.getInstance().skinThis(".topitem", topComposite);
		
		topComposite.pack(true);
		fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		topComposite.setLayoutData(fd);
		
		
		// The bar is anchored to the left, right and bottom edges. It stays hidden until addItem
		// adds the first non-top item.
		expandBar = new DDExpandBar(this, SWT.NO_BACKGROUND);
		Skinner.getInstance().skinThis(null, expandBar);
		expandBar.setSpacing(0);
		
		fd = new FormData();
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		fd.bottom = new FormAttachment(100,0);
		expandBar.setLayoutData(fd);
		expandBar.setVisible(false);
		
		// The top composite's bottom edge is attached to the expand bar, and setTopItemVisible
		// then decides what the bar's top edge is attached to.
		fd = (FormData)topComposite.getLayoutData();
		fd.bottom = new FormAttachment(expandBar,0);
		
		// Starting hidden pins the bar's top edge to the parent's top edge.
		setTopItemVisible(false);
		
		if (multiExpand) {
			addMultiListeners();
		} else {
			addMonoListeners();
		}
	}

	/**
	 * Set Visible or invisible the top Item
	 * @param visible
	 */
	public void setTopItemVisible(boolean visible) {
		// topCompositeVisible is recorded so that getExpandBarHeight subtracts the top composite's
		// height only while it is shown.
		topComposite.setVisible(visible);
		topCompositeVisible = visible;
		if (visible) {
			final FormData data = (FormData) expandBar.getLayoutData();
			data.top = new FormAttachment(topComposite,0);
		} else {
			final FormData data = (FormData) expandBar.getLayoutData();
			data.top = new FormAttachment(0,0);
		}
		layout(false);
	}
	
	
	/**
	 * Add listeners for mono expanding/collapsing of the expandbar 
	 */
	private void addMonoListeners() {
		expandBar.addExpandListener(new ExpandAdapter() {
			@Override
			public void itemCollapsed(final ExpandEvent event) {
				final DDExpandItem theItem = (DDExpandItem) event.item;
				// Vetoing every collapse stops the user from closing the only open item; the async
				// re-expand then restores it after the current event has finished.
				event.doit = false;
				expandBar.getDisplay().asyncExec(new Runnable() {
					public void run() {
						theItem.setExpanded(true);
						theItem.getControl().setFocus();
					}
				});
				
			}
			@Override
			public void itemExpanded(final ExpandEvent event) {
				// Sends a collapse event for every other item, whether or not that item was open.
				DDExpandItem[] items = expandBar.getItems();
				for (int i = 0; i < items.length; i++) {
					if (items[i] != event.item) {
						items[i].setExpanded(false);
						SideTab.this.fireCollapseEvent(items[i]);
					}
				}
				final DDExpandItem theItem = (DDExpandItem) event.item;
				theItem.getControl().setFocus();
				// The expand is repeated asynchronously, after the bar has handled the event, and
				// the expand event is sent from there.
				expandBar.getDisplay().asyncExec(new Runnable() {
					public void run() {
						theItem.setExpanded(true);
						fireExpandEvent(theItem);
						theItem.getControl().setFocus();
					}
				});
				// The event is passed on because, during this listener, the item still reports its
				// old expanded state, and resize inverts it.
				resize(event);
			}
		});
	}
	
	/**
	 * Add listeners for multi expanding/collapsing of the expandbar
	 */
	private void addMultiListeners() {
		expandBar.addExpandListener(new ExpandAdapter() {
			@Override
			public void itemCollapsed(final ExpandEvent event) {
				boolean keep = true;
				final DDExpandItem theItem = (DDExpandItem) event.item;
				// A collapse is allowed only when no drag is running and at least one other open
				// item is resizable. Example: if A is variable and B is NORESIZE, collapsing A
				// gives a count of 0, so the collapse is vetoed.
				if (!dragging) {
					//if at Least one other item is expanded then we can collapse
					int expandCount = 0;
					for (int i = 0; i < expandBar.getItemCount(); i++) {
						DDExpandItem item = expandBar.getItem(i);
						if (item != theItem && item.getExpanded() && item.getData(NORESIZE) == null) {
							expandCount++;
						}
					}
					if (expandCount >= 1) {
						resize(event);
						fireCollapseEvent(theItem);
						keep = false;
					}
				}
				if (keep) {
					event.doit = false;
					expandBar.getDisplay().asyncExec(new Runnable() {
						public void run() {
							theItem.setExpanded(true);
						}
					});
				}
			}
			@Override
			public void itemExpanded(final ExpandEvent event) {
				resize(event);
				fireExpandEvent((DDExpandItem)event.item);
			}
		});

		//resizes the selected item while the mouse is dragged
		final MouseMoveListener mouseDragListener = new MouseMoveListener() {
			public void mouseMove(final MouseEvent e) {
				if (itemSelected != null) {
					int size = ((Composite)itemSelected.getControl()).getClientArea().height;
					int nsize = 0;
					if (itemSelected.getData(FIXEDHEIGHT) != null) {
						nsize = ((Integer) itemSelected.getData(FIXEDHEIGHT)).intValue();
					}
					// Moving the mouse up makes the item taller. Example: sizeY 100, startY 200
					// and e.y 150 give 150; a negative result is clamped to 0.
					nsize = sizeY + startY - e.y;
					if (nsize < 0) {
						nsize = 0;
					}
					// Storing the height as FIXEDHEIGHT turns an item that had a variable height
					// into a fixed-height one from then on.
					itemSelected.setData(FIXEDHEIGHT, nsize);
					resize(null);
				}
			}
		};
		
		expandBar.addDragDetectListener(new DragDetectListener() {
			public void dragDetected(final DragDetectEvent e) {
				// The walk accumulates header + spacing for each item, plus the body height for an
				// open item. Example: with 20-pixel headers, no spacing and item 0 open at 100,
				// item 1 starts at y = 120.
				if (expandBar.getItemCount() == 1) {
					//Nothing to drag
					return;
				}
				DDExpandItem itemFound = null;
				int pos = 0;
				int res = 0;
				for (int i = 0; i < expandBar.getItems().length && itemFound == null; i++) {
					DDExpandItem id = expandBar.getItem(i);
					int nextPos = pos + id.getHeaderHeight() + expandBar.getSpacing();
					if (id.getExpanded()) {
						nextPos += id.getHeight();
						// Item 0 is never a drag target, and the loop stops at the hit item, so
						// res only records resizable open items above it.
						if (i > 0 && e.y >= pos && e.y < nextPos) {
							itemFound = id;
							itemSelected = expandBar.getItem(i);
							sizeY = itemSelected.getHeight();
						} else {
							if (id.getData(NORESIZE) == null) {
								res |= 1;
							}
						}
					}
					startY = e.y;
					pos = nextPos;
				}
				if (itemFound == null) {
					itemSelected = null;
					startY = -1;
					sizeY = -1;
					return;
				} 
				if (itemFound.getData(NORESIZE) != null) {
					return;
				}
				// Dragging starts only when some resizable open item above the target can give or
				// take space.
				if (res != 0) {
					dragging = true;
					expandBar.addMouseMoveListener(mouseDragListener);
				}
			}
		});
		
		expandBar.addMouseListener(new MouseAdapter() {
			public void mouseUp(final MouseEvent e) {
				// Detaches the move listener so mouse movement stops resizing; itemSelected keeps
				// its value.
				if (dragging) {
					expandBar.removeMouseMoveListener(mouseDragListener);
					dragging = false;
				}
			}
		});
		
	}

	/**
	 * The bar index is used as the tabItems index, so both lists must stay in the same order.
	 */
	private void fireExpandEvent(DDExpandItem theItem) {
		int index = expandBar.indexOf(theItem);
		if (index > -1) {
			SideTabItem item = tabItems.get(index);
			fireSideBarEvent(new SideBarEvent(item.getMainPaneUI(), item, 5));
		}
	}
	
	private void fireCollapseEvent(DDExpandItem theItem) {
		int index = expandBar.indexOf(theItem);
		if (index > -1) {
			SideTabItem item = tabItems.get(index);
			fireSideBarEvent(new SideBarEvent(item.getMainPaneUI(), item, 6));
		}
		
	}

	/**
	 * A top item is only remembered and its composite packed; its widgets are expected under
	 * getParentForControls(true).
	 */
	public void addItem(SideTabItem sideTabItem, String title, Image img, int height) {
		if (sideTabItem.isTopItem()) {
			topTabItem = sideTabItem;
			topComposite.pack();
		} else {
			expandBar.setVisible(true);
			tabItems.add(sideTabItem);
			Control control = sideTabItem.getControl();
			// Inserting at the current item count appends the item, which matches the append to
			// tabItems just above.
			DDExpandItem item = new DDExpandItem(expandBar, SWT.NONE, expandBar.getItemCount());
			item.setText(title);
			item.setControl(control);
			// A positive height makes the item both fixed-height and excluded from drag resizing;
			// a height of zero or less leaves it variable.
			if (height > 0) {
				item.setData(FIXEDHEIGHT, height);
				item.setData(NORESIZE, true);
			}
			
			if (img != null) {
				item.setImage(img);
			}
			// In multi mode every new item opens; in single mode only the first one does.
			if (multiExpand) {
				//first item is visible
				if (itemSelected == null) {
					itemSelected = item;
				}
				item.setExpanded(true);
			} else {
				if (itemSelected == null) {
					itemSelected = item;
					item.setExpanded(true);
				} else {
					item.setExpanded(false);
				}
			}
			resize(null);
		}
	}
	
	/**
	 * Returns null when the index is out of range.
	 */
	public Control getControl(int index) {
		Control res = null;
		if (index >= 0 && index < expandBar.getItemCount()) {
			res = expandBar.getItem(index).getControl();
		}
		return res;
	}
	
	
	/**
	 * The SideTabItem at the same index is removed too, so the two lists stay aligned.
	 */
	public void removeControl(int index) {
		if (index >= 0 && index < expandBar.getItemCount()) {
			expandBar.getItem(index).dispose();
			if (index < tabItems.size()) {
				tabItems.remove(index);
			}
			resize(null);
		}
	}
	
	/**
	 * Out-of-range indices, including -1 from indexOf, report false.
	 */
	public boolean isExpanded(int i) {
		if (i >= 0 && i < expandBar.getItemCount()) {
			return expandBar.getItem(i).getExpanded();
		}
		return false;
	}
	
	public int getItemCount() {
		return expandBar.getItemCount();
	}
	
	public void setExpanded(int i, boolean expanded) {
		if (i >= 0 && i < expandBar.getItemCount()) {
			for (int j = 0; j < expandBar.getItemCount(); j++) {
				if (j == i) {
					expandBar.getItem(j).setExpanded(expanded);
				} else {
					// In single mode, expanding one item collapses all the others; collapsing an
					// item leaves the others unchanged.
					if (expanded && ! multiExpand) {
						//if not multi collapse 
						expandBar.getItem(j).setExpanded(false);
					}
				}
			}
			resize(null);
		}
	}

	public void setItemTitle(int i, String title) {
		if (i >= 0 && i < expandBar.getItemCount()) {
			expandBar.getItem(i).setText(title);
		}
	}
	
	public void setItemImage(int i, Image image) {
		if (i >= 0 && i < expandBar.getItemCount()) {
			expandBar.getItem(i).setImage(image);
		}
	}

	/**
	 * 
	 * @return the parent to be used for controls
	 */
	public Composite getParentForControls(boolean top) {
		// Item controls must be children of the expand bar, and top-item controls children of the
		// top composite.
		if (top) {
			return topComposite;
		}
		return expandBar;
	}
	
	/**
	 * 
	 * @return the available height in the ExpandBar
	 */
	private int getExpandBarHeight() {
		int availableHeight = getClientArea().height;
		if (topCompositeVisible) {
			availableHeight -= topComposite.getBounds().height;
		}
		return availableHeight;
	}

	private void controlResized(ControlEvent event) {
		int availableHeight = getExpandBarHeight();
		// lastHeight starts at 0, so the first non-zero height always triggers a resize.
		if (lastHeight == availableHeight) {
			//no need to resize
			return;
		}
		lastHeight = availableHeight;
		resize(null);
	}

	/**
	 * Resize (height) the different items of the expandbar<br>
	 * Algo: new height for all items = available height / items
	 * if one is set with fixed height
	 * new height for this item = fixed height (if >= 0)
	 * else new height = available height
	 * if no items 
	 * else the last expand will have available extra space
	 * This method is called by a mousemove event
	 * @param evt : The expandEvent that triggered the resize (null if none)
	 */
	private void resize(ExpandEvent evt) {
		int availableHeight = getExpandBarHeight();
		if (expandBar.getItemCount() > 0) {
			// Every header is assumed to have item 0's header height.
			availableHeight -= expandBar.getBorderWidth();
			availableHeight -= expandBar.getItemCount() * ( expandBar.getItem(0).getHeaderHeight() + expandBar.getSpacing());
		}
		int totalExpand = 0;
		//evaluate how may expanded items are "variable height"
		int varExpand = 0;
		for (int i = 0; i < expandBar.getItemCount(); i++) {
			boolean expanded = expandBar.getItem(i).getExpanded();
			// During an expand event the item still reports its old state, so its state is
			// inverted here. This is repeated in each loop below.
			if (evt != null && evt.item == expandBar.getItem(i)) {
				expanded = !expanded;
			}
			if (expanded) {
				if (expandBar.getItem(i).getData(FIXEDHEIGHT) == null) {
					varExpand++;
				}
				totalExpand++;
			}
		}
		
		//now resize the fixed height items
		for (int i = 0; i < expandBar.getItemCount(); i++) {
			DDExpandItem item = expandBar.getItem(i);
			if (item.getData(FIXEDHEIGHT) != null) {
				boolean expanded = item.getExpanded();
				if (evt != null && evt.item == item) {
					expanded = !expanded;
				}
				// Fixed items are served first, each taking min(remaining, fixed height). Example:
				// 325 remaining and a fixed 100 leaves 225.
				if (expanded) {
					int height = availableHeight;
					int ssize = ((Integer) item.getData(FIXEDHEIGHT)).intValue();
					height = Math.min(availableHeight, ssize);
					if (availableHeight - height < 0) {
						height = availableHeight;
					} 
					
					availableHeight -= height;
					item.setHeight(height);
				}
			}
		}
		// With no variable item open, the last open resizable fixed item absorbs the leftover
		// space on top of its current height.
		if (varExpand == 0 && availableHeight > 0) {
			//there were no items of variable size: the last one is considered as of this type
			//find last
			DDExpandItem lastItem = null;
			for (int i = 0; i < expandBar.getItemCount(); i++) {
				DDExpandItem item = expandBar.getItem(i);
				if (item.getData(FIXEDHEIGHT) != null) {
					if (item.getData(NORESIZE) == null) {
						boolean expanded = item.getExpanded();
						if (evt != null && evt.item == item) {
							expanded = !expanded;
						}
						if (expanded) {
							lastItem = item;
						}
					}
				}
			}
			if (lastItem != null) {
				int newHeight = availableHeight + lastItem.getHeight();
				int nItem = 0;
				lastItem.setHeight(newHeight);
			}
		} else if (varExpand > 0) {
			//other items, they will be resized
			int heightVar = availableHeight / varExpand;
			int cpt = 0;
			for (int i = 0; i < expandBar.getItemCount(); i++) {
				DDExpandItem item = expandBar.getItem(i);
				if (item.getData(FIXEDHEIGHT) == null) {
					boolean expanded = item.getExpanded();
					if (evt != null && evt.item == item) {
						expanded = !expanded;
					}
					if (expanded) {
						cpt++;
						int height = heightVar;
						availableHeight -= height;
						if (cpt == varExpand) {
							if (availableHeight > 0) {
								//add the last size to the last element
								height += availableHeight;
								availableHeight = 0;
							}
						}
						item.setHeight(height);
					}
				}
			}
		}
	}

	/**
	 * Matching is by identity with each item's control; -1 means no match.
	 */
	public int indexOf(Control control) {
		for (int i = 0; i < expandBar.getItemCount(); i++) {
			if (expandBar.getItem(i).getControl() == control) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This method is used to add a sideBarListener.<br>
	 * This listener is then called each time a sideBarEvent occurs.<br>
	 * So it is necessary to implement these listeners.
	 * @param listener the listener to call for side bar events
	 */
	public void addSideBarListener(SideBarListener listener) {
		// Null listeners are ignored.
		if (listener != null) {
			eventSideBarListeners.add(listener);
		}
	}
	

	/**
	 * Call the SideBarEvent listeners
	 * @param sideBarEvent : the event too be transmitted to listeners
	 */
	public void fireSideBarEvent(SideBarEvent sideBarEvent) {
		sideBarEvent.fire(eventSideBarListeners);
	}
	
	//updates the item titles and labels after a language change
	public void changeLanguage() {
		if (topTabItem != null) {
			topTabItem.changeLanguage();
		}
		int index = 0;
		// The running index relies on tabItems matching the bar's order when titles are refreshed.
		for (SideTabItem item : tabItems) {
			setItemTitle(index, item.getTitle());
			item.changeLanguage();
			index++;
		}
	}

	public void updateAll() {
		if (topTabItem != null) {
			topTabItem.update();
		}
		for (SideTabItem item : tabItems) {
			item.update();
		}
	}
}
