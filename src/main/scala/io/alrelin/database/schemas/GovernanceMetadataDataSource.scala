/*
 * Wraps the shared, already-migrated DataSource and its doobie transactor together with the
 * governance metadata database config, so governance code can get both from one ZIO service.
 */
package io.alrelin.database.schemas

import io.alrelin.config.GovernanceMetadataDbConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import doobie.util.transactor.Transactor
import zio.{Task, URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

final case class GovernanceMetadataDataSource(
    datasource: DataSource,
    doobieTransactor: Transactor[Task],
    governanceMetadataDbConfig: GovernanceMetadataDbConfig
) { self =>
  /**
   * Wraps the raw DataSource in a ZIO environment, ready to provide to effects that require a
   * DataSource.
   */
  val env: ZEnvironment[DataSource] = ZEnvironment(self.datasource)
}

object GovernanceMetadataDataSource {
  /**
   * Creates no pool of its own: both the DataSource and the transactor are taken from the shared
   * instance.
   */
  val layer: URLayer[MigratedSharedDataSource & GovernanceMetadataDbConfig, GovernanceMetadataDataSource] =
    ZLayer.fromZIO {
      for {
        governanceDbConfig <- ZIO.service[GovernanceMetadataDbConfig]
        sharedDataSource   <- ZIO.service[MigratedSharedDataSource]
      } yield GovernanceMetadataDataSource(
        datasource = sharedDataSource.datasource,
        doobieTransactor = sharedDataSource.doobieTransactor,
        governanceMetadataDbConfig = governanceDbConfig
      )
    }
}
