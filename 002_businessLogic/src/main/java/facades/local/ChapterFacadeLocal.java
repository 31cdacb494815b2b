/*
 * Local persistence operations on Chapter entities; the bean uses count to title chapters.
 */
package facades.local;

import entities.Chapter;

import javax.ejb.Local;

@Local
public interface ChapterFacadeLocal {

    void create(Chapter chapter);

    void edit(Chapter chapter);

    void remove(Chapter chapter);

    Chapter find(Long id);

    int count();
}
