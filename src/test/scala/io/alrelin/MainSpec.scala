/*
 * Runs `Main.run` against an empty database. It then checks which schemas got a Flyway history
 * table and the console schema's latest successful migration version.
 */
package io.alrelin

import cats.implicits.*
import doobie.implicits.*
import org.junit.runner.RunWith
import zio.*
import zio.test.*

@RunWith(classOf[zio.test.junit.ZTestJUnitRunner])
class MainSpec extends ZIOSpecDefault {

  def spec = suite("Main")(
    test("migrates the eight shared schemas and self-init of an empty database, console to version 1") {
      for {
        settings <- TestDatabase.fresh("main_spec")
        // `bootstrap` does not apply to a direct call of `run`, so the fresh database's config
        // provider is supplied here.
        _        <- ZIO.withConfigProvider(settings)(Main.run)
        (schemas, console) <- TestDatabase.transact(settings)(
                                (
                                  sql"SELECT table_schema FROM information_schema.tables WHERE table_name = 'flyway_schema_history'"
                                    .query[String]
                                    .to[Set],
                                  sql"SELECT version FROM console.flyway_schema_history WHERE success ORDER BY installed_rank DESC LIMIT 1"
                                    .query[String]
                                    .unique
                                ).tupled
                              )
      } yield assertTrue(
        schemas == Set(
          "admin",
          "audit_log",
          "console",
          "datamasking",
          "governance_metadata",
          "monitoring",
          "permissions",
          "taas",
          "self_init"
        ),
        console == "1"
      )
    }
  )
}
