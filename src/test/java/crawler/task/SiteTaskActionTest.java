/*
 * Tests the site task action on the shared app context. The save helper sends one fixed argument
 * list to create when no id is given and to update otherwise, with a URL on local port 9. The
 * first test builds a parent and a child, queries them, renames the child and checks that removal
 * is refused while children exist. The second test checks name rules on create and update.
 */
package crawler.task;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SiteTaskActionTest {

	static Object save(SiteTaskAction a, Long id, String name, Long parent) {
		String url = "http://127.0.0.1:9/i3/" + name;
		// The tests cast the result of create to the new Long id and compare the result of update
		// with true.
		return id == null
				? a.create(1L, name, url, "d", 1, null, "UA", null, null, null, null, 30, "UTF-8", 0, null, null, null,
						parent, null, "r", null, null, null, null, null, null, 5, true, 2, null, null)
				: a.update(1L, id, name, url, "d", 1, null, "UA", null, null, null, null, 30, "UTF-8", 0, null, null, null,
						parent, null, "r", null, null, null, null, null, null, 5, true, 2, null, null);
	}

	@Test
	void siteTasksAreCreatedQueriedUpdatedCheckedAndRemoved() throws Exception {
		SiteTaskAction a = new SiteTaskAction(TestApp.context());
		Long p = (Long) save(a, null, "i3-task-p", null);
		Long c = (Long) save(a, null, "i3-task-c", p);
		assertTrue(a.query(1L).contains("i3-task-c"));
		assertTrue(save(a, c, "i3-task-c2", p).equals(true));
		assertTrue(a.query(1L, c).contains("\"id\":" + c + ",\"name\":\"i3-task-c2\""));
		// The parent still holds child c, so the check gives the children message. Once c is
		// removed, the check at the end gives "".
		assertEquals(Messages.get("site.remove.children"), a.removeCheck(1L, p));
		assertEquals("", a.removeCheck(1L, c));
		assertTrue(a.resetCache(1L, c));
		assertTrue(a.remove(1L, c));
		// A removed id queries as the text "null", and resetCache on it then gives false.
		assertEquals("null", a.query(1L, c));
		assertFalse(a.resetCache(1L, c));
		assertEquals("", a.removeCheck(1L, p));
	}

	@Test
	void siteNamesMustBeGivenAndUnique() throws Exception {
		SiteTaskAction a = new SiteTaskAction(TestApp.context());
		Long s = (Long) save(a, null, "i3-task-n", null);
		Long t = (Long) save(a, null, "i3-task-m", null);
		assertEquals(Messages.get("isExist.name"),
				assertThrows(BusinessException.class, () -> save(a, null, "i3-task-n", null)).getMessage());
		// Giving t the name of s is refused. Saving s under its own name at the end passes, so the
		// uniqueness check passes a row that keeps its own name.
		assertThrows(BusinessException.class, () -> save(a, t, "i3-task-n", null));
		assertEquals(Messages.get("siteTask.name.null"),
				assertThrows(BusinessException.class, () -> save(a, s, " ", null)).getMessage());
		assertEquals(true, save(a, s, "i3-task-n", null));
	}
}
