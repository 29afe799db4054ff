package com.altatix.testpilot.project

import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.testpilot.TestPilotException
import com.altatix.testpilot.store.TestPilotStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The [Projects] backed by the store. Deleting a project takes its folder
 * with it.
 *
 * @param store the store the projects live in.
 * @param folders the projects' folders, deleted along with each one.
 * @param now when each project came to be.
 * @param stopping called with a project's id before the project is deleted.
 */
internal class DefaultProjects(
	private val store: TestPilotStore,
	private val folders: ProjectFolders,
	private val now: () -> Long = { System.currentTimeMillis() },
	private val stopping: suspend (projectId: String) -> Unit = {}
) : Projects {

	override suspend fun list(root: Path): List<TestProjectResponse> {
		// The real path makes every spelling or link of one folder list the same projects.
		val folder = canonical(root)
		return io { store.projects(folder) }
	}

	override suspend fun get(id: String): TestProjectResponse {
		return io { store.project(id) } ?: throw TestPilotException(404, "There is no project $id.")
	}

	override suspend fun create(root: Path, request: TestProjectRequest): TestProjectResponse {
		val folder = canonical(root)
		val name = named(request)
		val subfolder = subfolder(Path.of(folder), request.path)
		return io {
			val existing = store.projects(folder)
			if (existing.any { it.name.equals(name, ignoreCase = true) }) {
				throw TestPilotException(409, "This folder has a project named $name already.")
			}
			// Creation times in a folder only increase: with a latest project at 1000 and the
			// clock at 990, the new one gets 1001. An empty folder starts from Long.MIN_VALUE, so
			// now() always wins there.
			val time = maxOf(now(), (existing.maxOfOrNull { it.createdAt } ?: Long.MIN_VALUE) + 1)
			val project = TestProjectResponse(
				id = UUID.randomUUID().toString(),
				root = folder,
				name = name,
				path = subfolder,
				createdAt = time,
				updatedAt = time
			)
			store.putProject(project)
			project
		}
	}

	override suspend fun update(id: String, request: TestProjectRequest): TestProjectResponse {
		val project = get(id)
		val name = named(request)
		// The request's path is relative to the project's folder, and kept as such.
		val subfolder = subfolder(Path.of(project.root), request.path)
		return io {
			val existing = store.projects(project.root)
			// The project itself is skipped, so it may keep its name or change only its case.
			if (existing.any { it.id != id && it.name.equals(name, ignoreCase = true) }) {
				throw TestPilotException(409, "This folder has a project named $name already.")
			}
			val updated = project.copy(name = name, path = subfolder, updatedAt = now())
			store.putProject(updated)
			updated
		}
	}

	override suspend fun delete(id: String) {
		get(id)
		// The project is known to exist here, and the hook runs before anything is removed.
		stopping(id)
		io {
			store.deleteProject(id)
			folders.of(id).toFile().deleteRecursively()
		}
	}

	private fun named(request: TestProjectRequest): String {
		val name = request.name.trim()
		if (name.isEmpty()) {
			throw TestPilotException(400, "Name the project: the app it tests.")
		}
		return name
	}

	/**
	 * The project's folder, as a relative path inside [root] that must
	 * exist there when it is not empty.
	 */
	private suspend fun subfolder(root: Path, asked: String): String {
		val path = asked.trim().replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")

		// The raw input is checked for a leading slash because the joined path has already dropped
		// it. ".." is checked after " ./apps//web/ " has become "apps/web".
		if (path.split('/').any { it == ".." } || asked.trim().startsWith("/")) {
			throw TestPilotException(400, "The project's folder is a path inside the open folder, such as apps/web.")
		}
		if (path.isNotEmpty() && !io { Files.isDirectory(root.resolve(path)) }) {
			throw TestPilotException(400, "There is no folder $path in ${root.fileName}.")
		}
		return path
	}

	private suspend fun canonical(root: Path): String = io {
		val folder = try {
			root.toRealPath()
		} catch (e: Exception) {
			throw TestPilotException(400, "The folder $root does not exist.")
		}
		if (!Files.isDirectory(folder)) {
			throw TestPilotException(400, "$root is not a folder.")
		}
		folder.toString()
	}
	// Cancelling the caller interrupts the blocking work.
	private suspend fun <T> io(block: () -> T) = runInterruptible(Dispatchers.IO, block)
}
