/*
 * Pairs the shared, already-migrated doobie transactor with the monitoring database config as one
 * ZIO service; unlike the governance wrapper, it keeps no raw DataSource.
 */
package io.alrelin.database.schemas

import io.alrelin.config.MonitoringDbConfig
import io.alrelin.database.datasource.MigratedSharedDataSource
import doobie.util.transactor.Transactor
import zio.{Task, URLayer, ZIO, ZLayer}

final case class MonitoringDataSource(doobieTransactor: Transactor[Task], config: MonitoringDbConfig)

object MonitoringDataSource {
  /**
   * Needs both services in the environment and cannot fail once they are present.
   */
  def layer: URLayer[MigratedSharedDataSource & MonitoringDbConfig, MonitoringDataSource] =
    ZLayer(
      for {
        sharedDataSource <- ZIO.service[MigratedSharedDataSource]
        config           <- ZIO.service[MonitoringDbConfig]
      } yield MonitoringDataSource(sharedDataSource.doobieTransactor, config)
    )
}
