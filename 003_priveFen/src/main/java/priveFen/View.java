/*
 * Shows pilots kept in a JPA database in an editable two-column table inside an Eclipse view.
 * createPartControl opens the entity manager factory, stores two new pilots in one transaction,
 * then queries every pilot into the pilots list that becomes the viewer's input. The name and
 * points columns each get a label provider for display and an EditingSupport whose setValue writes
 * typed text into the Pilot object and refreshes its row. The factory stays open in a field until
 * the table widget is disposed. setFocus relies on createPartControl having built the viewer
 * first.
 */
package priveFen;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellHighlighter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;

public class View extends ViewPart {

	private TableViewer viewer;
	/**
	 * Shared by both columns: each getCellEditor call replaces it with a new TextCellEditor for
	 * that edit.
	 */
	private CellEditor editor;
	/**
	 * Backing list and viewer input, filled from the query and extended by setValue with any
	 * edited pilot not yet in it.
	 */
	private ArrayList<Pilot> pilots;
	/**
	 * Kept as a field so the table's dispose listener can close it when the view goes away.
	 */
	private EntityManagerFactory emf;

	public View() {

	}

	public void createPartControl(Composite parent) {

		emf = Persistence.createEntityManagerFactory("$objectdb/db/pilots.odb");
		EntityManager em = emf.createEntityManager();

		em.getTransaction().begin(); // Begin a new local transaction

		Pilot p1 = new Pilot("Rubens Barrichello", 99);
		em.persist(p1); // Store the pilot object

		Pilot p2 = new Pilot("Rubens Barrichello", 99);
		em.persist(p2); // Store the pilot object

		em.getTransaction().commit(); // Commit current transaction

		TypedQuery<Pilot> q = em.createQuery(// Perform a typed query
				"SELECT p FROM Pilot p", Pilot.class);

		List<Pilot> results = q.getResultList();

		pilots = new ArrayList<>();

		pilots.addAll(results);

		// Detaches every loaded pilot from the entity manager, so edits made in the table change
		// only the in-memory objects and are not written back.
		em.clear();

		// MULTI lets several rows be selected, which the Delete handlers below need before they
		// act.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);

		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(viewer) {
			// Editing starts on Tab traversal, a click on a selected cell, Enter or a call from
			// code; double clicks and other keys do not start it.
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
			}
		};

		// Enter on a row edits the focus cell, which only a focus cell manager tracks.
		TableViewerEditor.create(viewer, new TableViewerFocusCellManager(viewer, new FocusCellHighlighter(viewer) {
		}), actSupport, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
				| ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);

		TableViewerColumn nameColumn = new TableViewerColumn(viewer, SWT.NONE);
		nameColumn.getColumn().setWidth(300);
		nameColumn.getColumn().setText("Name");
		nameColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {

				// A pilot with no name shows as an empty cell.
				if (((Pilot) element).getName() == null)
					return "";
				else
					return ((Pilot) element).getName();
			}

		});
		nameColumn.setEditingSupport(new EditingSupport(viewer) {

			protected boolean canEdit(Object element) {
				return true;
			}

			protected CellEditor getCellEditor(Object element) {
				editor = new TextCellEditor(((TableViewer) getViewer()).getTable());

				// Return moves on to the next cell instead of just closing the editor
				editor.getControl().addListener(SWT.Traverse, new Listener() {
					public void handleEvent(Event e) {
						if (e.detail == SWT.TRAVERSE_RETURN) {
							e.detail = SWT.TRAVERSE_TAB_NEXT;
						}
					}
				});

				editor.getControl().addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						// Rows are removed only when two or more are selected, and only from the
						// viewer, not from pilots. Removal runs from the last selected index down,
						// so the lower indices still point at their original rows.
						if (e.keyCode == SWT.DEL) {
							int[] intRows = viewer.getTable().getSelectionIndices();
							int rowCount = intRows.length;
							if (rowCount > 1) {
								while (rowCount - 1 >= 0) {
									viewer.remove(viewer.getElementAt(intRows[rowCount - 1]));

									rowCount--;
								}
							}

						}

					}
				});

				return editor;
			}

			// Gives the editor the current name, or an empty string when the name is null.
			protected Object getValue(Object element) {

				Pilot p = (Pilot) element;
				if (p.getName() != null)
					return p.getName();
				else
					return "";
			}

			protected void setValue(Object element, Object value) {

				// Blank input such as "   " trims to empty and leaves the pilot unchanged.
				if (value instanceof String) {

					String s = (String) value;

					if (s.trim().equals(""))
						return;

				}

				Pilot p = (Pilot) element;

				// Membership is checked with Pilot's equals, so a pilot already in the list is not
				// added twice.
				if (!pilots.contains(p))
					pilots.add(p);

				if (p.getName() == null) {
					p.setName((String) value);
				} else {
					// An unchanged name returns early and skips the row refresh.
					if (p.getName().equals(value)) {

						return;

					} else {
						p.setName((String) value);

					}
				}

				// Null properties make the viewer refresh every label in the row.
				viewer.update(element, null);
			}

		});

		TableViewerColumn pointsColumn = new TableViewerColumn(viewer, SWT.NONE);
		pointsColumn.getColumn().setWidth(100);
		pointsColumn.getColumn().setText("Points");
		pointsColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {

				// Zero points show as an empty cell, so a pilot with 0 points looks the same as
				// one with no points.
				if (((Pilot) element).getPoints() == 0)
					return "";
				else
					return Integer.toString((((Pilot) element).getPoints()));
			}

		});
		pointsColumn.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				editor = new TextCellEditor(((TableViewer) getViewer()).getTable());

				// Return moves on to the next cell instead of just closing the editor
				editor.getControl().addListener(SWT.Traverse, new Listener() {
					public void handleEvent(Event e) {
						if (e.detail == SWT.TRAVERSE_RETURN) {
							e.detail = SWT.TRAVERSE_TAB_NEXT;
						}
					}

				});

				// Same Delete handling as in the name column: it removes only multi-row
				// selections, from the viewer alone.
				editor.getControl().addKeyListener(new KeyAdapter() {
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.DEL) {
							int[] intRows = viewer.getTable().getSelectionIndices();
							int rowCount = intRows.length;
							if (rowCount > 1) {
								while (rowCount - 1 >= 0) {
									viewer.remove(viewer.getElementAt(intRows[rowCount - 1]));

									rowCount--;
								}
							}

						}

					}
				});

				return editor;
			}

			@Override
			protected Object getValue(Object element) {
				Pilot p = (Pilot) element;
				// Negative points give the editor an empty string, while zero gives "0", even
				// though the label shows zero as blank.
				if (p.getPoints() >= 0)
					return Integer.toString(p.getPoints());
				else
					return "";
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (value instanceof String) {

					String s = (String) value;

					if (s.trim().equals(""))
						return;

				}

				// Text that is not numeric is ignored as well, and the old value is kept.
				int points;
				try {
					// String.valueOf also covers values that are not Strings. For example, "42"
					// becomes 42, while "4.5" or "abc" throws and ends the edit with no change.
					points = Integer.parseInt(String.valueOf(value));
				} catch (NumberFormatException e) {
					return;
				}

				Pilot p = (Pilot) element;

				if (!pilots.contains(p))
					pilots.add(p);

				// A pilot with zero or more points takes the new value directly, so the equality
				// check runs only for negative points. A pilot at -1 stays unchanged and
				// unrefreshed when -1 is entered, and becomes 7 when 7 is entered.
				if (p.getPoints() >= 0) {
					p.setPoints(points);

				} else {
					if (p.getPoints() == points) {

						return;

					} else {
						p.setPoints(points);

					}
				}
				// Redraws both cells of the edited row.
				viewer.update(element, null);

			}

		});

		viewer.setContentProvider(new TableContentProvider());
		
		// The viewer gets the same list object that both setValue methods add to.
		viewer.setInput(pilots);

		viewer.getTable().setLinesVisible(true);
		viewer.getTable().setHeaderVisible(true);

		// Closing the factory when the table is disposed ties the database connection's lifetime
		// to the view's widget.
		viewer.getTable().addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				emf.close();
			}
		});
	}

	@Override
	public void setFocus() {
		// viewer is only set in createPartControl, so this must run after it.
		viewer.getControl().setFocus();
	}

}
